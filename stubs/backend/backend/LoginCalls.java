/*
 * Part of the stand-in for the app's server (see Backend): login, the reseller's profile, the latest APK, the
 * home screen's counters and bug reports.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

class LoginCalls {

    static final int MAX_LOGIN_ATTEMPTS = 3;

    static void register(Backend backend) {
        Store store = backend.store;
        backend.onWithoutSession("userLogin", call -> {
            String minimum = store.data.get("minimumAppVersion").getAsString();
            if (call.appVersion == null || compareVersions(call.appVersion, minimum) < 0) {
                return Backend.status("Application version not supported, please update");
            }
            JsonObject user = store.user(call.string("servedMSISDN"));
            if (user == null) return Backend.status("Invalid username or password");
            synchronized (store) {
                int attempts = user.get("failedLoginAttempts").getAsInt();
                if (attempts >= MAX_LOGIN_ATTEMPTS) {
                    return Backend.status("User blocked after 3 invalid login attempts, please reset your password");
                }
                if (!user.get("passwordSha256").getAsString().equalsIgnoreCase(String.valueOf(call.string("password")))) {
                    user.addProperty("failedLoginAttempts", ++attempts);
                    return Backend.status(attempts >= MAX_LOGIN_ATTEMPTS
                            ? "User blocked after 3 invalid login attempts, please reset your password"
                            : "Invalid username or password");
                }
                user.addProperty("failedLoginAttempts", 0);
            }
            if (user.get("passwordExpired").getAsBoolean()) {
                return Backend.status("Password expired, please reset your password");
            }
            boolean explicitNewSession = call.body.has("explicitNewSessionLogin") && call.body.get("explicitNewSessionLogin").getAsBoolean();
            if (store.hasSession(user)) {
                if (!explicitNewSession) return Backend.status("Previous Sessions found, please logout from the other device");
                store.endSessions(user);
            }
            JsonObject profile = user.getAsJsonObject("profile");
            JsonObject answer = Backend.status("success");
            answer.addProperty("sessionKey", store.newSession(user));
            answer.add("userId", profile.get("userId"));
            answer.add("userName", profile.get("userName"));
            answer.add("userGroup", profile.get("userGroup"));
            answer.add("allowedToEbalanceRecharge", user.get("allowedToEbalanceRecharge"));
            return answer;
        });
        backend.on("getResellerLoginInfo", call -> {
            JsonObject answer = Backend.status("success");
            answer.add("aggregator", call.user.get("aggregator"));
            answer.add("userInfo", call.user.getAsJsonObject("profile"));
            return answer;
        });
        backend.onWithoutSession("getLatestAPK", call -> {
            JsonObject answer = Backend.status("success");
            JsonArray result = new JsonArray();
            result.add(store.data.get("latestApk"));
            answer.add("result", result);
            return answer;
        });
        backend.on("getSalesReport", call -> {
            JsonObject stock = call.user.getAsJsonObject("stock");
            if (stock == null) return Backend.status("No sales found");
            JsonObject answer = Backend.status("success");
            answer.add("availableBundleSimsCount", stock.get("bundleSims"));
            answer.add("availableSimSwapCount", stock.get("simSwap"));
            return answer;
        });
        backend.onWithoutSession("postBugReport", call -> {
            backend.log("mail to " + call.string("to") + ": " + call.string("subject") + ": " + call.string("body"));
            return Backend.status("success");
        });
    }

    /** Compares dotted versions part by part: "2.9.4" is before "2.10.0". */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i]) : 0, q = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }
}
