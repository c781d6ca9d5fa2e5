/*
 * A Dagger/Hilt component graph for the weather app. The root holds application-wide providers,
 * and nested classes build the service, retained-activity, activity, view model and fragment
 * scopes, each keeping references to its parents. Root bindings form a chain resolved on demand:
 * the repository asks for RemoteApi, which asks for Retrofit, which asks for the client binding.
 * DoubleCheck caches each binding so it is built once per AppComponent. Child scopes reach back
 * through appComponent for the repository and RemoteApi instead of making copies, and the root is
 * created only through Builder, which requires an ApplicationContextModule.
 */
package com.bradania.bh.weather.di;

import android.app.Activity;
import android.app.Service;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import com.bradania.bh.weather.di.providers.MainActivityProvider;
import com.bradania.bh.weather.di.providers.RepositoryProvider;
import com.bradania.bh.weather.di.providers.StateHandleProvider;
import com.bradania.bh.weather.di.providers.WeatherServiceProvider;
import com.bradania.bh.weather.WeatherApp;
import com.bradania.bh.weather.services.WeatherWidgetService;
import com.bradania.bh.weather.services.WeatherWidgetServiceInjections;
import com.bradania.bh.weather.services.WidgetRefreshBroadcaster;
import com.bradania.bh.weather.services.WidgetRefreshBroadcasterInjections;
import com.bradania.bh.weather.ui.intro.IntroActivity;
import com.bradania.bh.weather.ui.main.MainActivity;
import com.bradania.bh.weather.ui.main.currentweather.MainFragmentInjections;
import com.bradania.bh.weather.ui.main.currentweather.SettingsFragment;
import com.bradania.bh.weather.ui.main.viewmodel.SharedActivityViewModel;
import com.bradania.bh.weather.ui.main.viewmodel.SharedActivityViewModelNameProvider;
import com.bradania.bh.weather.ui.search.SearchPlaceActivity;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.inject.Provider;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_Lifecycle_Factory;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideApplicationFactory;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import app.weather.network.RemoteApi;
import app.weather.repository.MainActivityRepository;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

public final class AppComponent extends ActivityComponent2 {
  /**
   * Cached providers for the root bindings, assigned in initialize. Each get() dispatches through
   * a SwitchingProvider id and keeps the first result.
   */
  private Provider<OkHttpClient> httpClientProvider;

  private Provider<Retrofit> retrofitProvider;

  private Provider<RemoteApi> remoteApiProvider;

  private Provider<MainActivityRepository> mainActivityRepositoryProvider;

  /**
   * A self reference handed to every SwitchingProvider and child builder so they can call this
   * component's private factory methods.
   */
  private final AppComponent appComponent = this;

  /**
   * Read by ActivityComponentImpl, which derives the Application from it for the view model
   * factory.
   */
  private final ApplicationContextModule applicationContextModule;

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Nothing is constructed here; each binding is built on its first get() and reused afterwards.
   * Assignment order does not matter because no get() happens before the constructor returns, and
   * by then all four fields are set.
   */
  private void initialize(final ApplicationContextModule applicationContextModuleParam) {
    // id 3 resolves through StateHandleProvider.provideStateHandle(), and that value is what
    // retrofit() receives as its OkHttpClient.
    this.httpClientProvider = DoubleCheck.provider(new SwitchingProvider<OkHttpClient>(appComponent, 3));
    this.retrofitProvider = DoubleCheck.provider(new SwitchingProvider<Retrofit>(appComponent, 2));
    this.remoteApiProvider = DoubleCheck.provider(new SwitchingProvider<RemoteApi>(appComponent, 1));
    this.mainActivityRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<MainActivityRepository>(appComponent, 0));
  }

  /**
   * The first call resolves the whole chain: repository, then RemoteApi, then Retrofit, then the
   * client binding. Later calls reuse the cached repository.
   */
  private WidgetRefreshBroadcaster injectBroadcaster(WidgetRefreshBroadcaster instance) {
    WidgetRefreshBroadcasterInjections.setBroadcasterDependency(instance, mainActivityRepositoryProvider.get());
    return instance;
  }

  /**
   * Called only from SwitchingProvider. Calling these directly would skip the DoubleCheck cache
   * and build a new instance, though the dependency each one pulls still comes from the cached
   * provider below it.
   */
  private MainActivityRepository mainActivityRepository() {
    return new MainActivityRepository(remoteApiProvider.get());
  }

  private RemoteApi remoteApi() {
    return WeatherServiceProvider.provideWeatherService(retrofitProvider.get());
  }

  private Retrofit retrofit() {
    return RepositoryProvider.provideRepository(httpClientProvider.get());
  }

  /**
   * Each call returns a fresh builder, and a Service must be supplied before build().
   */
  @Override
  public ServiceComponentBuilder serviceComponentBuilder() {
    return new ServiceComponentBuilderImpl(appComponent);
  }

  @Override
  public void injectWidgetRefreshBroadcaster(WidgetRefreshBroadcaster arg0) {
    injectBroadcaster(arg0);
  }

  @Override
  public ActivityRetainedComponentBuilder retainedComponentBuilder() {
    return new ActivityRetainedComponentBuilderImpl(appComponent);
  }

  /**
   * Only Builder.build() creates instances, so initialize always runs exactly once per component.
   */
  private AppComponent(ApplicationContextModule applicationContextModuleParam) {
    this.applicationContextModule = applicationContextModuleParam;
    initialize(applicationContextModuleParam);
  }

  /**
   * WeatherApp receives no members, so this body is empty; BaseWeatherApplication still calls it
   * during onCreate.
   */
  @Override
  public void inject(WeatherApp weatherApp) {
  }

  /**
   * A null module passed in is rejected with NullPointerException, and build() throws
   * IllegalStateException when no module was set.
   */
  public static final class Builder {
    private ApplicationContextModule applicationContextModule;

    public Builder applicationContextModule(ApplicationContextModule applicationContextModule) {
      this.applicationContextModule = Preconditions.checkNotNull(applicationContextModule);
      return this;
    }

    public ActivityComponent2 build() {
      Preconditions.checkBuilderRequirement(applicationContextModule, ApplicationContextModule.class);
      return new AppComponent(applicationContextModule);
    }

    private Builder() {
    }
  }

  /**
   * One provider class dispatches on id for all four root bindings, and an unknown id fails with
   * AssertionError. Example: id 1 calls remoteApi(), which calls retrofitProvider.get() and so
   * reaches id 2 once.
   */
  private static final class SwitchingProvider<T> implements Provider<T> {
    private final AppComponent appComponent;

    private final int id;

    SwitchingProvider(AppComponent appComponent, int id) {
      this.appComponent = appComponent;
      this.id = id;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T get() {
      switch (id) {
        case 0:
        return (T) appComponent.mainActivityRepository();
        case 1:
        return (T) appComponent.remoteApi();
        case 2:
        return (T) appComponent.retrofit();
        case 3:
        return (T) StateHandleProvider.provideStateHandle();
        default: throw new AssertionError(id);
      }
    }
  }

  /**
   * Each build() creates a new retained component with its own lifecycle provider.
   */
  private static final class ActivityRetainedComponentBuilderImpl implements ActivityRetainedComponentBuilder {
    private final AppComponent appComponent;

    @Override
    public ActivityRetainedComponent build() {
      return new ActivityRetainedComponentImpl(appComponent);
    }

    private ActivityRetainedComponentBuilderImpl(AppComponent appComponent) {
      this.appComponent = appComponent;
    }
  }

  /**
   * build() throws IllegalStateException unless service(...) was called first; a null Service is
   * rejected there with NullPointerException.
   */
  private static final class ServiceComponentBuilderImpl implements ServiceComponentBuilder {
    private Service service;

    private final AppComponent appComponent;

    @Override
    public ServiceComponent build() {
      Preconditions.checkBuilderRequirement(service, Service.class);
      return new ServiceComponentImpl(appComponent, service);
    }

    @Override
    public ServiceComponentBuilderImpl service(Service service) {
      this.service = Preconditions.checkNotNull(service);
      return this;
    }

    private ServiceComponentBuilderImpl(AppComponent appComponent) {
      this.appComponent = appComponent;
    }
  }

  /**
   * Every WeatherWidgetService is injected from the root remoteApiProvider, so all of them share
   * the single RemoteApi instance.
   */
  private static final class ServiceComponentImpl extends ServiceComponent {
    private final ServiceComponentImpl serviceComponentImpl = this;

    private final AppComponent appComponent;

    private WeatherWidgetService injectWidgetService(WeatherWidgetService instance) {
      WeatherWidgetServiceInjections.setWidgetServiceDependency(instance, appComponent.remoteApiProvider.get());
      return instance;
    }

    @Override
    public void injectWeatherWidgetService(WeatherWidgetService arg0) {
      injectWidgetService(arg0);
    }

    private ServiceComponentImpl(AppComponent appComponent, Service serviceParam) {
      this.appComponent = appComponent;
    }
  }

  /**
   * Holds one ActivityRetainedLifecycle per retained component, created lazily by its own
   * SwitchingProvider and cached by DoubleCheck.
   */
  private static final class ActivityRetainedComponentImpl extends ActivityRetainedComponent {
    private Provider activityRetainedLifecycleProvider;

    private final ActivityRetainedComponentImpl activityRetainedComponentImpl = this;

    private final AppComponent appComponent;

    private void initialize() {
      // The nested SwitchingProvider accepts only id 0 and throws AssertionError for any other.
      activityRetainedLifecycleProvider = DoubleCheck.provider(new SwitchingProvider<Object>(appComponent, activityRetainedComponentImpl, 0));
    }

    @Override
    public ActivityComponentBuilder activityComponentBuilder() {
      return new ActivityComponentBuilderImpl(appComponent, activityRetainedComponentImpl);
    }

    @Override
    public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
      // The cast from the raw Provider holds because id 0 always returns the object from
      // ActivityRetainedComponentManager_Lifecycle_Factory.newInstance().
      return (ActivityRetainedLifecycle) activityRetainedLifecycleProvider.get();
    }

    private ActivityRetainedComponentImpl(AppComponent appComponent) {
      this.appComponent = appComponent;
      initialize();
    }

    private static final class SwitchingProvider<T> implements Provider<T> {
      private final AppComponent appComponent;

      private final ActivityRetainedComponentImpl activityRetainedComponentImpl;

      private final int id;

      SwitchingProvider(AppComponent appComponent, ActivityRetainedComponentImpl activityRetainedComponentImpl, int id) {
        this.appComponent = appComponent;
        this.activityRetainedComponentImpl = activityRetainedComponentImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        if (id != 0) {
          throw new AssertionError(id);
        }
        return (T) ActivityRetainedComponentManager_Lifecycle_Factory.newInstance();
      }
    }
  }

  private static final class ViewModelComponentImpl extends ViewModelComponent {
    private Provider<SharedActivityViewModel> sharedActivityViewModelProvider;

    private final ViewModelComponentImpl viewModelComponentImpl = this;

    private final AppComponent appComponent;

    private final ActivityRetainedComponentImpl activityRetainedComponentImpl;

    private void initialize(SavedStateHandle savedStateHandle) {
      // Not wrapped in DoubleCheck, so each get() builds a new SharedActivityViewModel; all of
      // them share the root repository instance.
      sharedActivityViewModelProvider = new SwitchingProvider<>(appComponent, activityRetainedComponentImpl, viewModelComponentImpl, 0);
    }

    private SharedActivityViewModel sharedActivityViewModel() {
      return new SharedActivityViewModel(appComponent.mainActivityRepositoryProvider.get());
    }

    /**
     * A single entry, keyed by the view model's fully qualified class name, that maps to the
     * provider above. The raw cast widens Provider<SharedActivityViewModel> to
     * Provider<ViewModel>.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public Map<String, Provider<ViewModel>> getHiltViewModelMap() {
      return Collections.<String, Provider<ViewModel>>singletonMap("com.bradania.bh.weather.ui.main.viewmodel.SharedActivityViewModel", (Provider) sharedActivityViewModelProvider);
    }

    private ViewModelComponentImpl(AppComponent appComponent, ActivityRetainedComponentImpl activityRetainedComponentImpl, SavedStateHandle savedStateHandleParam) {
      this.appComponent = appComponent;
      this.activityRetainedComponentImpl = activityRetainedComponentImpl;
      initialize(savedStateHandleParam);
    }

    private static final class SwitchingProvider<T> implements Provider<T> {
      private final AppComponent appComponent;

      private final ActivityRetainedComponentImpl activityRetainedComponentImpl;

      private final ViewModelComponentImpl viewModelComponentImpl;

      private final int id;

      SwitchingProvider(AppComponent appComponent, ActivityRetainedComponentImpl activityRetainedComponentImpl, ViewModelComponentImpl viewModelComponentImpl, int id) {
        this.appComponent = appComponent;
        this.activityRetainedComponentImpl = activityRetainedComponentImpl;
        this.viewModelComponentImpl = viewModelComponentImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        if (id != 0) {
          throw new AssertionError(id);
        }
        return (T) viewModelComponentImpl.sharedActivityViewModel();
      }
    }
  }

  /**
   * A per-activity component that holds the Activity it was built for and serves as the parent of
   * fragment components.
   */
  private static final class ActivityComponentImpl extends ActivityComponent {
    private final ActivityComponentImpl activityComponentImpl = this;

    private final AppComponent appComponent;

    private final ActivityRetainedComponentImpl activityRetainedComponentImpl;

    private final Activity activity;

    /**
     * Derived from the stored activity on every call through MainActivityProvider; the result is
     * not cached.
     */
    private MainActivity mainActivity() {
      return MainActivityProvider.provideMainActivity(activity);
    }

    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      // Builds the view model factory from three parts: the Application taken from the root
      // module, the key set from getViewModelKeys, and a new ViewModelComponentBuilderImpl bound
      // to this activity's retained component.
      return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(ApplicationContextModule_ProvideApplicationFactory.provideApplication(appComponent.applicationContextModule), getViewModelKeys(), new ViewModelComponentBuilderImpl(appComponent, activityRetainedComponentImpl));
    }

    @Override
    public FragmentComponentBuilder fragmentComponentBuilder() {
      return new FragmentComponentBuilderImpl(appComponent, activityRetainedComponentImpl, activityComponentImpl);
    }

    public Set<String> getViewModelKeys() {
      return Collections.singleton(SharedActivityViewModelNameProvider.provideSharedActivityViewModelName());
    }

    private ActivityComponentImpl(AppComponent appComponent, ActivityRetainedComponentImpl activityRetainedComponentImpl, Activity activityParam) {
      this.appComponent = appComponent;
      this.activityRetainedComponentImpl = activityRetainedComponentImpl;
      this.activity = activityParam;
    }

    /**
     * None of the three activities receives injected members, so these bodies are empty.
     */
    @Override
    public void injectIntroActivity(IntroActivity mainActivity2) {
    }

    @Override
    public void injectMainActivity(MainActivity mainActivity) {
    }

    @Override
    public void injectSearchPlaceActivity(SearchPlaceActivity mainActivity3) {
    }
  }

  private static final class FragmentComponentImpl extends FragmentComponent {
    private final FragmentComponentImpl fragmentComponentImpl = this;

    private final AppComponent appComponent;

    private final ActivityRetainedComponentImpl activityRetainedComponentImpl;

    private final ActivityComponentImpl activityComponentImpl;

    /**
     * Gives the fragment the MainActivity derived from its parent activity component, obtained
     * again on each injection.
     */
    private SettingsFragment injectFragment(SettingsFragment instance) {
      MainFragmentInjections.setMainActivity(instance, activityComponentImpl.mainActivity());
      return instance;
    }

    @Override
    public void injectSettingsFragment(SettingsFragment arg0) {
      injectFragment(arg0);
    }

    private FragmentComponentImpl(AppComponent appComponent, ActivityRetainedComponentImpl activityRetainedComponentImpl, ActivityComponentImpl activityComponentImpl, Fragment fragmentParam) {
      this.appComponent = appComponent;
      this.activityRetainedComponentImpl = activityRetainedComponentImpl;
      this.activityComponentImpl = activityComponentImpl;
    }
  }

  /**
   * build() throws IllegalStateException unless savedStateHandle(...) was called; a null handle is
   * rejected there with NullPointerException.
   */
  private static final class ViewModelComponentBuilderImpl implements ViewModelComponentBuilder {
    private SavedStateHandle handle;

    private final AppComponent appComponent;

    private final ActivityRetainedComponentImpl activityRetainedComponentImpl;

    @Override
    public ViewModelComponent build() {
      Preconditions.checkBuilderRequirement(handle, SavedStateHandle.class);
      return new ViewModelComponentImpl(appComponent, activityRetainedComponentImpl, handle);
    }

    @Override
    public ViewModelComponentBuilderImpl savedStateHandle(SavedStateHandle handle) {
      this.handle = Preconditions.checkNotNull(handle);
      return this;
    }

    private ViewModelComponentBuilderImpl(AppComponent appComponent, ActivityRetainedComponentImpl activityRetainedComponentImpl) {
      this.appComponent = appComponent;
      this.activityRetainedComponentImpl = activityRetainedComponentImpl;
    }
  }

  /**
   * Needs a non-null Fragment before build(), and links the new fragment component to its activity
   * and retained parents.
   */
  private static final class FragmentComponentBuilderImpl implements FragmentComponentBuilder {
    private Fragment fragment;

    private final AppComponent appComponent;

    private final ActivityRetainedComponentImpl activityRetainedComponentImpl;

    private final ActivityComponentImpl activityComponentImpl;

    @Override
    public FragmentComponent build() {
      Preconditions.checkBuilderRequirement(fragment, Fragment.class);
      return new FragmentComponentImpl(appComponent, activityRetainedComponentImpl, activityComponentImpl, fragment);
    }

    @Override
    public FragmentComponentBuilderImpl fragment(Fragment fragment) {
      this.fragment = Preconditions.checkNotNull(fragment);
      return this;
    }

    private FragmentComponentBuilderImpl(AppComponent appComponent, ActivityRetainedComponentImpl activityRetainedComponentImpl, ActivityComponentImpl activityComponentImpl) {
      this.appComponent = appComponent;
      this.activityRetainedComponentImpl = activityRetainedComponentImpl;
      this.activityComponentImpl = activityComponentImpl;
    }
  }

  /**
   * Needs a non-null Activity before build(); the resulting component keeps that activity for
   * mainActivity().
   */
  private static final class ActivityComponentBuilderImpl implements ActivityComponentBuilder {
    private Activity activity;

    private final AppComponent appComponent;

    private final ActivityRetainedComponentImpl activityRetainedComponentImpl;

    @Override
    public ActivityComponentBuilderImpl activity(Activity activity) {
      this.activity = Preconditions.checkNotNull(activity);
      return this;
    }

    @Override
    public ActivityComponent build() {
      Preconditions.checkBuilderRequirement(activity, Activity.class);
      return new ActivityComponentImpl(appComponent, activityRetainedComponentImpl, activity);
    }

    private ActivityComponentBuilderImpl(AppComponent appComponent, ActivityRetainedComponentImpl activityRetainedComponentImpl) {
      this.appComponent = appComponent;
      this.activityRetainedComponentImpl = activityRetainedComponentImpl;
    }
  }
}
