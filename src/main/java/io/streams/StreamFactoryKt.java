/*
 * Static factory functions for Sink and Source endpoints: adapters over files, OutputStreams,
 * InputStreams and sockets, buffered wrappers over existing sinks and sources, and a blackhole
 * sink. The class holds no state. Each method forwards its arguments to SensorHub or
 * StreamPlatform and returns that result unchanged, letting declared exceptions propagate. The two
 * buffer overloads and blackhole go to StreamPlatform, and every other factory goes to SensorHub.
 */
package io.streams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public final class StreamFactoryKt
{

	public static final Sink appendingSink(final File file) throws FileNotFoundException {
		return SensorHub.appendingSink(file);
	}

	public static final BufferedSource buffer(final Source source) {
		return StreamPlatform.buffer(source);
	}

	public static final BufferedSink buffer(final Sink sink) {
		return StreamPlatform.buffer(sink);
	}

	public static final Sink sink(final OutputStream out) {
		return SensorHub.sink(out);
	}

	public static final Source source(final InputStream input) {
		return SensorHub.source(input);
	}

	public static final Sink blackhole() {
		return StreamPlatform.blackhole();
	}

	public static final Source source(final File file) {
		return SensorHub.source(file);
	}

	public static final Sink appendingSink(final File file, final boolean append)
			throws FileNotFoundException {
		return SensorHub.appendingSink(file, append);
	}

	// default-argument bridge for appendingSink(File, boolean)
	public static Sink appendingSink$default(final File file, final boolean append, final int mask, final Object marker)
			throws FileNotFoundException {
		// The mask and marker arguments are handed on unchanged, so SensorHub alone decides which
		// defaults apply.
		return SensorHub.appendingSink$default(file, append, mask, marker);
	}

	public static final Sink sink(final Socket socket) throws IOException {
		return SensorHub.sink(socket);
	}

	public static final Source source(final Socket socket) throws IOException {
		return SensorHub.source(socket);
	}

	/**
	 * Returns SensorHub's verdict on the given AssertionError as is, with no checks added here.
	 */
	public static final boolean isAndroidGetsocketnameError(final AssertionError assertionError) {
		return SensorHub.isAndroidGetsocketnameError(assertionError);
	}
}
