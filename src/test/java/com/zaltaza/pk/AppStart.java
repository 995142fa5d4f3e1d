/*
 * Reads the calls file line by line. For each line it finds a public MainActivity method by name
 * and argument count through reflection, converts each argument string to the parameter type,
 * invokes the method on the launched activity, then lets background work run for 300 ms. print
 * keeps a running count of Unity messages already shown, so each call prints only its new ones.
 * The last dialog seen is remembered so each dialog is reported once.
 */
package com.zaltaza.pk;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The start, not a test: runs the app as Unity would host it. It launches SplashActivity, follows
 * to MainActivity, then calls MainActivity's public methods by name, one line of the calls file
 * (-Dcalls, default examples/calls.txt) each, "Method|arg|arg", and prints what each returns, what
 * Unity is sent and the text of any dialog the call opened.
 * Run: mvn -q test -Dtest=AppStart [-Dcalls=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls", "examples/calls.txt");
        MainActivity main = AppHarness.launch();
        System.out.println("launched " + main.getClass().getName());
        // Prints what launching alone sent to Unity and starts the running count.
        int seen = print(0);
        Dialog shown = ShadowDialog.getLatestDialog();
        for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
            // The # test runs on the untrimmed line, so a # after leading spaces does not mark a
            // comment.
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            // Limit -1 keeps trailing empty fields, so "Method|" passes one empty string rather
            // than no argument. For example, "AddLocalNotification|7|Hi|Text|12|20|30|1" yields
            // seven arguments.
            String[] parts = line.trim().split("\\|", -1);
            // The first public method found with that name and count is used; overloads of the
            // same arity are not told apart.
            Method method = find(parts[0], parts.length - 1);
            Object[] args = new Object[parts.length - 1];
            for (int i = 0; i < args.length; i++) {
                args[i] = convert(parts[i + 1], method.getParameterTypes()[i]);
            }
            System.out.println("> " + line.trim());
            Object result = method.invoke(main, args);
            if (method.getReturnType() != void.class) {
                System.out.println("  returns " + result);
            }
            // done is always false, so every call waits the full 300 ms.
            AppHarness.settle(300, () -> false);
            seen = print(seen);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != shown) {
                System.out.println("  dialog: " + String.join(" | ", AppHarness.dialogTexts(dialog)));
                shown = dialog;
            }
        }
    }

    private static Method find(String name, int argCount) {
        for (Method method : MainActivity.class.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == argCount) {
                return method;
            }
        }
        throw new IllegalArgumentException("no public method " + name + " with " + argCount + " arguments");
    }

    /**
     * Only int, long, float and boolean parameters are converted; every other type receives the
     * raw string. Boolean.parseBoolean gives true only for "true", ignoring case.
     */
    private static Object convert(String value, Class<?> type) {
        if (type == int.class) {
            return Integer.parseInt(value);
        } else if (type == long.class) {
            return Long.parseLong(value);
        } else if (type == float.class) {
            return Float.parseFloat(value);
        } else if (type == boolean.class) {
            return Boolean.parseBoolean(value);
        }
        return value;
    }

    /**
     * Returns the new total, which the caller passes back as seen next time.
     */
    private static int print(int seen) {
        List<String> sent = AppHarness.unitySent();
        for (String message : sent.subList(seen, sent.size())) {
            System.out.println("  Unity <- " + message);
        }
        return sent.size();
    }
}
