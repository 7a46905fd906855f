package com.quanovex.uni_tencent_call;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.PandoraEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The README's example: plays the host app's part under Robolectric. It builds the host's entry
 * activity, gives the app the meta-data tencenttrtc:appid from -Dappid, creates WXSDKInstance and
 * Plug, then runs the lines of the file named by -Dcalls: `method {json}` calls that @JSMethod as
 * the host does and prints each callback's JSON under the method's name; `grant` / `deny` answer the
 * pending permission request; `pause`, `resume`, `destroy` forward the host's lifecycle; `tap id`
 * clicks that view of the screen in front. What the
 * module starts, finishes or stops is started and ended as Android would, and printed.
 * mvn -q test -Dtest=Example -Dcalls=calls.txt -Dappid=1400000001
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    public final List<String> printed = new ArrayList<>();
    public final Map<String, ActivityController<?>> activities = new HashMap<>();
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private Toast toast;
    private Activity front;
    public Activity host;
    public Plug plug;

    @Test
    public void run() throws Exception {
        // An empty or absent -Dappid starts a host without the meta-data key.
        String appid = System.getProperty("appid", "");
        start(appid.isEmpty() ? null : Integer.valueOf(appid));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // Blank lines are skipped; every other line is one command.
            if (!line.isBlank()) {
                run(line);
            }
        }
    }

    public Example start(Integer appid) {
        Bundle metaData = new Bundle(); // the host app's manifest carries meta-data, with or without the appid
        if (appid != null) {
            metaData.putInt("tencenttrtc:appid", appid);
        }
        // The meta-data is replaced before the host is built, so anything that reads the appid
        // sees this bundle.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        host = Robolectric.buildActivity(PandoraEntry.class).setup().get();
        plug = new Plug();
        // Plug gets its WXSDKInstance on the host before any method is called.
        plug.mWXSDKInstance = new WXSDKInstance(host);
        return this;
    }

    public void run(String line) throws Exception {
        String[] parts = line.trim().split("\\s+", 2);
        String name = parts[0];
        if (name.equals("grant") || name.equals("deny")) {
            ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
            // For grant the array stays all zeros, which is PERMISSION_GRANTED; deny fills it.
            int[] results = new int[request.requestedPermissions.length];
            if (name.equals("grant")) {
                // Grant also grants in the app, so later permission checks agree with the result
                // passed on.
                shadowOf(app).grantPermissions(request.requestedPermissions);
            } else {
                Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            }
            print(name + " " + request.requestCode + " " + Arrays.toString(request.requestedPermissions));
            plug.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        } else if (name.equals("tap")) { // the user taps a view of the screen in front, named by its id
            front.findViewById(front.getResources().getIdentifier(parts[1], "id", front.getPackageName())).performClick();
        } else if (name.equals("pause")) {
            plug.onActivityPause();
        } else if (name.equals("resume")) {
            plug.onActivityResume();
        } else if (name.equals("destroy")) {
            plug.onActivityDestroy();
        } else {
            // Every public @JSMethod with that name is invoked. A JSCallback parameter prints
            // under the method name; any other parameter gets the parsed JSON, or {} when the line
            // has none.
            for (Method method : Plug.class.getMethods()) {
                if (method.getName().equals(name) && method.isAnnotationPresent(JSMethod.class)) {
                    Class<?>[] types = method.getParameterTypes();
                    Object[] args = new Object[types.length];
                    for (int i = 0; i < types.length; i++) {
                        args[i] = types[i] == JSCallback.class ? callback(name)
                                : JSON.parseObject(parts.length > 1 ? parts[1] : "{}");
                    }
                    method.invoke(plug, args);
                }
            }
        }
        // Every command ends with settle, so whatever it started or finished has happened before
        // the next line runs.
        settle();
    }

    private JSCallback callback(String name) {
        return new JSCallback() {
            @Override
            public void invoke(Object data) {
                print(name + " " + JSON.toJSONString(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                // Kept-alive callbacks print the same way; one call may print several lines, and
                // last() picks the latest.
                invoke(data);
            }
        };
    }

    /** Lets Android run: delivers what is queued, ends what finished or stopped, starts what was started. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void settle() throws Exception {
        // Repeats as long as a pass changed something, since ending or starting a component can
        // queue more work.
        for (boolean again = true; again; ) {
            again = false;
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowToast.getLatestToast() != toast) {
                toast = ShadowToast.getLatestToast();
                print("toast " + ShadowToast.getTextOfLatestToast());
            }
            // A stopService call only queues an intent here; it is turned into stopSelf so that
            // the next loop destroys the service.
            for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
                ServiceController<?> service = services.get(intent.getComponent().getClassName());
                if (service != null) {
                    service.get().stopSelf();
                }
            }
            // Iterates over a copy of the keys, since entries are removed inside the loop.
            for (String name : new ArrayList<>(services.keySet())) {
                if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                    services.remove(name).destroy();
                    print("stopped " + name);
                    again = true;
                }
            }
            for (String name : new ArrayList<>(activities.keySet())) {
                if (activities.get(name).get().isFinishing()) {
                    // A finishing activity is taken through pause, stop and destroy, so its
                    // onDestroy cleanup runs.
                    activities.remove(name).pause().stop().destroy();
                    print("finished " + name);
                    again = true;
                }
            }
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; again = true) {
                String name = intent.getComponent().getClassName();
                // A service that is already running only gets another onStartCommand, as on
                // Android.
                if (!services.containsKey(name)) {
                    services.put(name, Robolectric.buildService((Class<Service>) Class.forName(name), intent).create());
                    print("started " + name);
                }
                services.get(name).withIntent(intent).startCommand(0, 1);
            }
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; again = true) {
                if (intent.getComponent() == null) { // a system page; the permission dialog is answered by grant / deny
                    if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                        print("started " + intent.getAction() + " " + intent.getData());
                    }
                    continue;
                }
                String name = intent.getComponent().getClassName();
                if (activities.containsKey(name)) {
                    // An activity that is already built gets onNewIntent and resume, not a second
                    // instance.
                    activities.get(name).newIntent(intent).resume();
                } else {
                    activities.put(name, Robolectric.buildActivity((Class<Activity>) Class.forName(name), intent).setup());
                }
                // The last activity started is the one a tap line clicks in.
                front = activities.get(name).get();
                print("started " + name);
            }
        }
    }

    private void print(String line) {
        printed.add(line);
        System.out.println(line);
    }

    /** The JSON of the last line printed for that method. */
    public JSONObject last(String method) {
        // Searches from the end, so the latest line wins; returns null if the method never
        // printed.
        for (int i = printed.size() - 1; i >= 0; i--) {
            if (printed.get(i).startsWith(method + " ")) {
                // Strips the method name and the space after it.
                return JSON.parseObject(printed.get(i).substring(method.length() + 1));
            }
        }
        return null;
    }
}
