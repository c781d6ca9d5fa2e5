/*
 * Abstract base type that is both an Entity and comparable with other items.
 */
package model;

import common.Entity;

public abstract class Item implements
    Comparable<Item>,
    Entity {
}
