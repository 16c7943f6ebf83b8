/*
 * Stand-in for the JavaScript side of the React Native app, which cannot run on the JVM. It builds
 * the React context from the app's own ReactNativeHost packages, over a CatalystInstance that
 * records what reaches JS, makes it the instance manager's current context and gives it a current
 * Activity. It then plays the JS app's part: it creates views by their manager's name, sets their
 * props through React Native's prop dispatch, sends commands by name, and calls native-module
 * methods, recording device events, view events and callback arguments.
 */
package com.galterel.attevents.jsruntime;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;

import com.facebook.react.NativeModuleRegistryBuilder;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.NativeModuleRegistry;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.queue.QueueThreadExceptionHandler;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Every CatalystInstance method other than those matched below does nothing here and gives false
 * or null, where React Native's real instance acts on the JS bridge.
 */
public class JsApp {

    /** A call that reached a JS module: the module's name, the method and its arguments. */
    public static class Call {
        public final String module;
        public final String method;
        public final Object[] args;

        Call(String module, String method, Object[] args) {
            this.module = module;
            this.method = method;
            this.args = args == null ? new Object[0] : args;
        }
    }

    /** A JS callback that keeps the arguments it was called with. */
    public static class JsCallback implements Callback {
        public volatile Object[] args;

        @Override
        public void invoke(Object... args) {
            this.args = args;
        }
    }

    public final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());
    public final ReactApplicationContext context;
    public final Activity activity;
    private final ReactQueueConfigurationImpl queues;
    private final NativeModuleRegistry modules;
    private final Map<String, ViewManager> viewManagers = new LinkedHashMap<>();
    private final Map<View, ViewManager> viewsManagers = new HashMap<>();
    private final ThemedReactContext themedContext;
    private int nextViewTag = 2;

    public JsApp(Application application) {
        ReactInstanceManager instanceManager = ((ReactApplication) application).getReactNativeHost().getReactInstanceManager();
        context = new ReactApplicationContext(application);
        queues = ReactQueueConfigurationImpl.create(ReactQueueConfigurationSpec.createDefault(),
                new QueueThreadExceptionHandler() {
                    @Override
                    public void handleException(Exception e) {
                        throw new RuntimeException(e);
                    }
                });
        NativeModuleRegistryBuilder builder = new NativeModuleRegistryBuilder(context, instanceManager);
        for (ReactPackage reactPackage : instanceManager.getPackages()) {
            builder.processPackage(reactPackage);
        }
        modules = builder.build();
        context.initializeWithInstance(catalystInstance());
        for (ViewManager viewManager : instanceManager.getOrCreateViewManagers(context)) {
            viewManagers.put(viewManager.getName(), viewManager);
        }
        // The instance manager gets this context through its private field, not through its own
        // startup. Without this step, code that asks the manager for its current context gets
        // null.
        ReflectionHelpers.setField(instanceManager, "mCurrentReactContext", context);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        context.onHostResume(activity);
        themedContext = new ThemedReactContext(context, activity);
    }

    private CatalystInstance catalystInstance() {
        return (CatalystInstance) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{CatalystInstance.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        switch (method.getName()) {
                            case "getReactQueueConfiguration":
                                return queues;
                            case "getJSModule":
                                return jsModule((Class<?>) args[0]);
                            case "getNativeModule":
                                return args[0] instanceof String ? modules.getModule((String) args[0]) : modules.getModule((Class) args[0]);
                            case "hasNativeModule":
                                return modules.hasModule((Class) args[0]);
                            case "getNativeModules":
                                return modules.getAllModules();
                            case "hashCode":
                                return System.identityHashCode(proxy);
                            case "equals":
                                return proxy == args[0];
                            case "toString":
                                return "JsApp.CatalystInstance";
                            default:
                                return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                        }
                    }
                });
    }

    private Object jsModule(final Class<?> moduleInterface) {
        return Proxy.newProxyInstance(moduleInterface.getClassLoader(), new Class[]{moduleInterface}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getDeclaringClass() == Object.class) {
                    return method.getName().equals("equals") ? proxy == args[0]
                            : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : moduleInterface.getSimpleName();
                }
                // JS module calls are only recorded and return null. React Native's own
                // getJSModule proxy passes each call to the JS bridge instead.
                calls.add(new Call(moduleInterface.getSimpleName(), method.getName(), args));
                return null;
            }
        });
    }

    /** The native modules' names, as JS finds them in NativeModules. */
    public List<String> moduleNames() {
        Map<String, ?> moduleMap = ReflectionHelpers.callInstanceMethod(modules, "getModuleMap");
        return new ArrayList<>(moduleMap.keySet());
    }

    public List<String> viewManagerNames() {
        return new ArrayList<>(viewManagers.keySet());
    }

    public NativeModule module(String name) {
        return modules.getModule(name);
    }

    /** Calls a native module's @ReactMethod as JS does. */
    public void call(String moduleName, String methodName, Object... args) throws Exception {
        NativeModule module = module(moduleName);
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)
                    && method.getParameterTypes().length == args.length) {
                // Unlike the bridge, the arguments are passed as given, with no conversion from JS
                // types. The first public @ReactMethod whose name and parameter count match is the
                // one called.
                method.invoke(module, args);
                return;
            }
        }
        throw new NoSuchMethodException(moduleName + "." + methodName);
    }

    /** Renders a native component, as JS does with requireNativeComponent. */
    public View createView(String componentName) {
        ViewManager viewManager = viewManagers.get(componentName);
        View view = viewManager.createView(themedContext, null, null, null);
        view.setId(nextViewTag++);
        viewsManagers.put(view, viewManager);
        return view;
    }

    /** Sets props on a view, given as name and value pairs. */
    public void setProps(View view, Object... namesAndValues) {
        ViewManager viewManager = viewsManagers.get(view);
        viewManager.updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of(namesAndValues)));
    }

    /** Sends a command by its name in the manager's commands map. */
    public void command(View view, String commandName, Object... args) {
        Integer commandId = (Integer) viewsManagers.get(view).getCommandsMap().get(commandName);
        command(view, commandId, args);
    }

    public void command(View view, int commandId, Object... args) {
        viewsManagers.get(view).receiveCommand(view, commandId, JavaOnlyArray.of(args));
    }

    public void dropView(View view) {
        viewsManagers.remove(view).onDropViewInstance(view);
    }

    /** What JS got through RCTDeviceEventEmitter under that event name. */
    public List<ReadableMap> deviceEvents(String eventName) {
        List<ReadableMap> events = new ArrayList<>();
        for (Call call : snapshot()) {
            if (call.method.equals("emit") && call.args[0].equals(eventName)) {
                events.add((ReadableMap) call.args[1]);
            }
        }
        return events;
    }

    /** What a view sent JS through RCTEventEmitter under that event name. */
    public List<ReadableMap> viewEvents(View view, String eventName) {
        List<ReadableMap> events = new ArrayList<>();
        for (Call call : snapshot()) {
            if (call.method.equals("receiveEvent") && call.args[0].equals(view.getId()) && call.args[1].equals(eventName)) {
                events.add((ReadableMap) call.args[2]);
            }
        }
        return events;
    }

    private List<Call> snapshot() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    /** Runs the main looper until the condition holds, for at most the given time. */
    public static void await(java.util.concurrent.Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting");
            }
            Thread.sleep(10);
        }
    }

    public void close() {
        queues.destroy();
    }
}
