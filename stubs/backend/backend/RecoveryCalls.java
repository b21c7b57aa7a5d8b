/*
 * Part of the stand-in for the app's server (see Backend): password recovery (the reset check, a new password by
 * e-mail, a new password after an OTP or a fingerprint match) and the OTPs. An OTP is six random digits kept per
 * phone number under "otps" in the store's data, with the time it was sent and the time it expires; the SMS that
 * would carry it goes to the log.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;

class RecoveryCalls {

    static final long OTP_LIFETIME_MILLIS = 180_000;
    static final long OTP_RESEND_MILLIS = 60_000;
    /** The app looks for this status, ’ arriving as its UTF-8 bytes read one by one. */
    static final String MULTIPLE_OTP = "Multiple OTP\u00e2\u0080\u0099s Generation not allowed in 1 minutes";
    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(Backend backend) {
        Store store = backend.store;
        backend.onWithoutSession("postResetPasswordCheck", call -> {
            JsonObject user = store.user(call.string("userName"));
            if (user == null) return Backend.status("User not found");
            JsonObject profile = user.getAsJsonObject("profile");
            String number = phoneNumber(profile);
            JsonObject details = new JsonObject();
            details.add("email", profile.get("email"));
            details.addProperty("servedMsisdn", number == null ? "N/A" : number);
            details.add("fingurePrintdocUrls", profile.get("fingerPrint"));
            JsonObject answer = Backend.status("success");
            JsonArray list = new JsonArray();
            list.add(details);
            answer.add("userDetails", list);
            return answer;
        });
        backend.onWithoutSession("generateOTPForPasswordRecovery", call -> {
            JsonObject user = store.user(call.string("userName"));
            if (user == null) return Backend.status("User not found");
            String number = phoneNumber(user.getAsJsonObject("profile"));
            if (number == null) return Backend.status("No phone number is linked to this account");
            return sendOtp(backend, number);
        });
        backend.onWithoutSession("verifyOTPV1", call -> checkOtp(store, call.string("mdn"), call.string("otp")));
        backend.onWithoutSession("resetPasswordV1", call -> {
            JsonObject user = store.user(call.string("userName"));
            if (user == null && call.string("userName") == null) user = store.userById(call.string("userId"));
            if (user == null) return Backend.status("User not found");
            String hash = call.string("password");
            String email = null;
            String newPassword = null;
            if (hash == null) {
                JsonElement mail = user.getAsJsonObject("profile").get("email");
                if (mail == null || mail.isJsonNull()) return Backend.status("No e-mail address is linked to this account");
                email = mail.getAsString();
                newPassword = newPassword();
                hash = Store.sha256Hex(newPassword);
            } else if (!hash.matches("[0-9a-fA-F]{64}")) {
                return Backend.status("Invalid password");
            } else if (call.string("nonEncriptedPwd") != null && !Store.sha256Hex(call.string("nonEncriptedPwd")).equalsIgnoreCase(hash)) {
                return Backend.status("Password does not match its hash");
            }
            synchronized (store) {
                user.addProperty("passwordSha256", hash.toLowerCase());
                user.addProperty("failedLoginAttempts", 0);
                user.addProperty("passwordExpired", false);
            }
            if (email != null) backend.log("mail to " + email + ": Password recovery: your new password is " + newPassword);
            return Backend.status("success");
        });
        backend.on("generateOTP", call -> {
            String number = ownNumber(call.user, call.string("servedMSISDN"));
            if (number == null) return Backend.status("The number is not linked to this account");
            return sendOtp(backend, number);
        });
        backend.on("verifyOTP", call -> checkOtp(store, ownNumber(call.user, call.string("servedMSISDN")), call.string("otp")));
    }

    /** The number an OTP goes to: the primary number, else the first subscription's. */
    static String phoneNumber(JsonObject profile) {
        JsonElement primary = profile.get("primaryNumber");
        if (primary != null && !primary.isJsonNull()) return primary.getAsString();
        if (profile.has("userSubscriptions")) {
            for (JsonElement subscription : profile.getAsJsonArray("userSubscriptions")) {
                JsonElement number = subscription.getAsJsonObject().get("servedMSISDN");
                if (number != null && !number.isJsonNull()) return number.getAsString();
            }
        }
        return null;
    }

    /** The user's number that msisdn names: one of the user's numbers, or the login name for the primary number. */
    static String ownNumber(JsonObject user, String msisdn) {
        if (msisdn == null) return null;
        JsonObject profile = user.getAsJsonObject("profile");
        if (msisdn.equalsIgnoreCase(user.get("userName").getAsString())) return phoneNumber(profile);
        if (msisdn.equals(phoneNumber(profile))) return msisdn;
        if (profile.has("userSubscriptions")) {
            for (JsonElement subscription : profile.getAsJsonArray("userSubscriptions")) {
                JsonElement number = subscription.getAsJsonObject().get("servedMSISDN");
                if (number != null && !number.isJsonNull() && msisdn.equals(number.getAsString())) return msisdn;
            }
        }
        return null;
    }

    private static JsonObject otps(Store store) {
        if (!store.data.has("otps")) store.data.add("otps", new JsonObject());
        return store.data.getAsJsonObject("otps");
    }

    private static JsonObject sendOtp(Backend backend, String number) {
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        long now = System.currentTimeMillis();
        synchronized (backend.store) {
            JsonObject last = otps(backend.store).getAsJsonObject(number);
            if (last != null && now - last.get("sentAt").getAsLong() < OTP_RESEND_MILLIS) return Backend.status(MULTIPLE_OTP);
            JsonObject otp = new JsonObject();
            otp.addProperty("code", code);
            otp.addProperty("sentAt", now);
            otp.addProperty("expiresAt", now + OTP_LIFETIME_MILLIS);
            otps(backend.store).add(number, otp);
        }
        backend.log("SMS to " + number + ": Your OTP is " + code + ". It is valid for 3 minutes.");
        JsonObject answer = Backend.status("success");
        answer.addProperty("mdn", number);
        return answer;
    }

    /** A code is good once: it must be the last one sent to the number and not yet expired. */
    private static JsonObject checkOtp(Store store, String number, String code) {
        synchronized (store) {
            JsonObject otp = number == null ? null : otps(store).getAsJsonObject(number);
            if (otp == null || !otp.has("code")) return Backend.status("Invalid OTP");
            if (System.currentTimeMillis() > otp.get("expiresAt").getAsLong()) {
                otp.remove("code");
                return Backend.status("OTP expired, please generate a new one");
            }
            if (!otp.get("code").getAsString().equals(code)) return Backend.status("Invalid OTP");
            otp.remove("code");
        }
        return Backend.status("success");
    }

    /** A password the app's rule accepts: letters, digits and a special character. */
    private static String newPassword() {
        String letters = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ";
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 6; i++) password.append(letters.charAt(RANDOM.nextInt(letters.length())));
        password.append(RANDOM.nextInt(10)).append(RANDOM.nextInt(10)).append("!@#$%^&*+=".charAt(RANDOM.nextInt(10)));
        return password.toString();
    }
}
