/*
 * Resolves a device identifier once per process and caches it for later callers. getDeviceId walks
 * a deep decision tree built from the manufacturer, brand, product and display strings, the SDK
 * level and several system property lookups, and picks one reader class that yields the id for the
 * current device. The id is stored in two volatile statics behind double-checked locking, so only
 * the first successful call does the work. The many small predicate helpers restate conditions
 * from that tree. decodeString turns each char-array and key pair into the literal strings the
 * tree compares against.
 */
package com.netease.htprotect.device;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

public final class DeviceInfo {

    /**
     * Build values are captured once, at class initialization; every branch below compares against
     * these snapshots rather than re-reading Build.
     */
    private static final boolean atLeastApi29 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    private static final boolean atLeastApi28 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    private static final boolean atLeastApi26 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    private static final int sdkInt = Build.VERSION.SDK_INT;
    private static final String manufacturer = Build.MANUFACTURER;
    private static final String brand = Build.BRAND;
    private static final String product = Build.PRODUCT;

    /**
     * cachedDeviceId is always written before resolved is set to true, so a thread that sees
     * resolved as true through the volatile read also sees the stored id.
     */
    private static volatile String cachedDeviceId = null;
    private static volatile boolean resolved = false;

    // Resolves the id once via the matching vendor reader; must not be called on the main thread.
    public static String getDeviceId(Context context) {
        // Fast path without locking. Once resolution has finished, callers on any thread,
        // including the main thread, get the cached value.
        if (resolved) {
            return cachedDeviceId;
        }
        // The lock is the SystemProperties class object, so this block also excludes any other
        // code that synchronizes on that class.
        synchronized (SystemProperties.class) {
            // Second check inside the lock, so a thread that waited on the lock does not resolve
            // again.
            if (!resolved) {
                // The main-thread check runs only during the first resolution. Throwing here
                // leaves resolved false, so a later call from a worker thread still resolves.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    throw new IllegalArgumentException(decodeString(new char[]{}, ""));
                }
                // This value stays the result when no branch below assigns one, for example when
                // the matching reader's SDK gate is not met.
                String deviceId = decodeString(new char[]{}, "");
                // The first vendor test uses SystemProperties.matchesVendor, not the local helper.
                // On a match below API 31 no reader runs and the initial value stands.
                if (SystemProperties.matchesVendor(decodeString(new char[]{}, ""))) {
                    if (sdkInt >= Build.VERSION_CODES.S) {
                        deviceId = Api31Reader.getDeviceId(context);
                    }
                } else if (!TextUtils.isEmpty(SystemProperties.getProp(decodeString(new char[]{}, ""), ""))) {
                    // A non-empty property lookup takes priority over every later vendor test, and
                    // the id is read from a second property key.
                    deviceId = SystemProperties.getProp(PropertyKeys.getKey(new char[]{}, ""), "");
                } else if (matchesVendor(decodeString(new char[]{}, "")) && atLeastApi29) {
                    deviceId = Api29Reader.getDeviceId(context);
                } else if (!matchesVendor(decodeString(new char[]{}, ""))
                        && TextUtils.isEmpty(SystemProperties.getProp(decodeString(new char[]{}, ""), ""))
                        || sdkInt < Build.VERSION_CODES.R || hasRomPropertyValue()) {
                    // If the outer test passed only because hasRomPropertyValue() was true, this
                    // test fails and control goes to its else reader.
                    if (!matchesVendor(decodeString(new char[]{}, "")) && !matchesVendor(decodeString(new char[]{}, ""))
                            && !hasRomPropertyValue()
                            && TextUtils.isEmpty(SystemProperties.getProp(decodeString(new char[]{}, ""), ""))) {
                        // Grouped as (three vendor mismatches) || !atLeastApi29. Below API 29 it
                        // is always true, so this else reader runs only on API 29 and later.
                        if (!matchesVendor(decodeString(new char[]{}, "")) && !matchesVendor(decodeString(new char[]{}, ""))
                                && !matchesVendor(decodeString(new char[]{}, "")) || !atLeastApi29) {
                            // A display string that contains the compared value, uppercased, on
                            // API 29 or later, sends control to RomResolver instead of the vendor
                            // chain.
                            if (!matchesVendor(decodeString(new char[]{}, "")) && !matchesVendor(decodeString(new char[]{}, ""))
                                    && !Build.DISPLAY.toUpperCase().contains(decodeString(new char[]{}, ""))
                                    || !atLeastApi29) {
                                if (matchesVendor(decodeString(new char[]{}, "")) && atLeastApi29) {
                                    deviceId = MiuiReader.getDeviceId(context);
                                } else if (!matchesVendor(decodeString(new char[]{}, ""))
                                        && !matchesVendor(decodeString(new char[]{}, ""))
                                        && !matchesVendor(decodeString(new char[]{}, ""))
                                        && !product.toUpperCase().startsWith(decodeString(new char[]{}, ""))
                                        && TextUtils.isEmpty(SystemProperties.getProp(decodeString(new char[]{}, ""), ""))
                                        || sdkInt < Build.VERSION_CODES.LOLLIPOP) {
                                    if (matchesVendor(decodeString(new char[]{}, "")) && atLeastApi29) {
                                        deviceId = FlymeReader.getDeviceId(context);
                                    } else if (!matchesVendor(decodeString(new char[]{}, ""))
                                            && TextUtils.isEmpty(SystemProperties.getProp(decodeString(new char[]{}, ""), ""))
                                            || !atLeastApi26) {
                                        // Below API 23 this is always true, so its else reader
                                        // runs only on API 23 and later.
                                        if (!matchesVendor(decodeString(new char[]{}, ""))
                                                && !matchesVendor(decodeString(new char[]{}, ""))
                                                && !matchesVendor(decodeString(new char[]{}, ""))
                                                && !matchesVendor(decodeString(new char[]{}, ""))
                                                && TextUtils.isEmpty(SystemProperties.getProp(decodeString(new char[]{}, ""), ""))
                                                || sdkInt < Build.VERSION_CODES.M) {
                                            if (matchesVendor(decodeString(new char[]{}, "")) && atLeastApi29) {
                                                deviceId = HonorReader.getDeviceId(context);
                                            } else if (!TextUtils.isEmpty(SystemProperties.getProp(decodeString(new char[]{}, ""), ""))
                                                    && atLeastApi29) {
                                                deviceId = PropertyGatedReader.getDeviceId(context);
                                            } else if (!matchesVendor(decodeString(new char[]{}, ""))
                                                    && !matchesVendor(decodeString(new char[]{}, "")) || !atLeastApi29) {
                                                if (matchesVendor(decodeString(new char[]{}, "")) && atLeastApi29) {
                                                    deviceId = SmartisanReader.getDeviceId(context);
                                                } else if (matchesVendor(decodeString(new char[]{}, "")) && atLeastApi29) {
                                                    deviceId = MeizuReader.getDeviceId(context);
                                                } else {
                                                    // The property is read once into a local, so the
                                                    // emptiness check and the case-insensitive
                                                    // comparison see the same value.
                                                    String zkValue = SystemProperties.getProp(decodeString(new char[]{}, ""), "");
                                                    if (!TextUtils.isEmpty(zkValue)
                                                            && zkValue.equalsIgnoreCase(decodeString(new char[]{}, ""))
                                                            && atLeastApi29) {
                                                        deviceId = OnePlusReader.getDeviceId(context);
                                                    } else if (TextUtils.isEmpty(SystemProperties.getProp(decodeString(new char[]{}, ""), ""))
                                                            && !matchesVendor(decodeString(new char[]{}, "")) || sdkInt < Build.VERSION_CODES.S_V2) {
                                                        // If the property does not contain the value, or the
                                                        // SDK is below 23, nothing is assigned and the
                                                        // empty-id fallback applies.
                                                        if (SystemProperties.getProp(decodeString(new char[]{}, ""), "")
                                                                .contains(decodeString(new char[]{}, ""))
                                                                && sdkInt >= Build.VERSION_CODES.M) {
                                                            deviceId = LenovoReader.getDeviceId(context);
                                                        }
                                                    } else {
                                                        deviceId = SamsungReader.getDeviceId(context);
                                                    }
                                                }
                                            } else {
                                                deviceId = SecondaryApi29Reader.getDeviceId(context);
                                            }
                                        } else {
                                            deviceId = Api23Reader.getDeviceId(context);
                                        }
                                    } else {
                                        deviceId = ColorOsReader.getDeviceId(context);
                                    }
                                } else if (!SystemProperties.hasProperty(context, ZteReader.getKey(new char[]{}, ""))
                                        && !SystemProperties.hasProperty(context, ZteReader.getKey(new char[]{}, ""))) {
                                    if (SystemProperties.hasProperty(context, NubiaReader.getKey(new char[]{}, ""))) {
                                        deviceId = NubiaReader.getDeviceId(context);
                                    }
                                } else {
                                    deviceId = ZteReader.getDeviceId(context);
                                }
                            } else {
                                // The resolver chooses its own reader for the device and is passed
                                // that reader back to produce the id.
                                RomResolver resolver = RomResolver.forDevice();
                                deviceId = resolver.resolve(context, resolver.reader);
                            }
                        } else {
                            deviceId = GioneeReader.getDeviceId(context);
                        }
                    } else {
                        deviceId = CoolpadReader.getDeviceId(context);
                    }
                } else {
                    deviceId = SonyReader.getDeviceId(context);
                }
                // Any empty or null result from a reader is replaced here, so the cached value is
                // never empty unless this replacement string is.
                if (TextUtils.isEmpty(deviceId)) {
                    deviceId = decodeString(new char[]{}, "");
                }
                // Order matters: the id is stored before resolved is published, matching the
                // unlocked fast path.
                cachedDeviceId = deviceId;
                resolved = true;
            }
        }
        return cachedDeviceId;
    }

    // Decodes an obfuscated string in place using the given key.
    private static String decodeString(char[] codes, String key) {
        // If codes is non-empty and key is empty, the i % len index throws ArithmeticException.
        int len = key.length();
        for (int i = 0; i < codes.length; i++) {
            char code = codes[i];
            // Chars above 0xFF only have their bits XORed with the low byte of the key char at the
            // same position, cycling through the key.
            if (code > 0xFF) {
                codes[i] = (char) ((code ^ (0xFF & key.charAt(i % len))) & 0xFFFF);
                continue;
            }
            // Other chars go through a byte pipeline: rotate right by one, add the index, XOR with
            // the index, add 97, rotate again, subtract 159. Each step is masked to 8 bits, so the
            // result always fits one byte.
            int c = (((((((code << 7) | (code >> 1)) & 0xFF) + i) & 0xFF) ^ i) & 0xFF);
            c = (c + 97) & 0xFF;
            c = (((c << 7) & 0xFF) ^ ((c >> 1) & 0xFF)) & 0xFF;
            c = (c - 159) & 0xFF;
            // The last step rotates left by five bits and XORs with the cycled key char. Because
            // the result is masked to 0xFF, these outputs stay in the 0 to 255 range.
            codes[i] = (char) (((((c << 5) & 0xFF) | ((c >> 3) & 0xFF)) ^ key.charAt(i % len)) & 0xFF);
        }
        // The returned String is built from the same array that was changed above.
        return new String(codes);
    }

    private static boolean isKnownVendor() {
        return matchesVendor(decodeString(new char[]{}, ""));
    }

    /**
     * Compares case-insensitively against both the manufacturer and the brand snapshots. For
     * example, "abc" matches a manufacturer of "ABC" even when the brand differs.
     */
    private static boolean matchesVendor(String value) {
        // Null or empty input never matches, so a blank value cannot match an empty manufacturer
        // or brand.
        if (value == null || value.isEmpty()) return false;
        return value.equalsIgnoreCase(manufacturer) || value.equalsIgnoreCase(brand);
    }

    private static boolean isVendorGroupB() {
        return matchesVendor(decodeString(new char[]{}, ""));
    }

    /**
     * True if either vendor matches or the uppercased display string contains the value. The
     * vendor tests run first and short-circuit.
     */
    private static boolean isDisplayOrVendor() {
        return matchesVendor(decodeString(new char[]{}, "")) ||
                matchesVendor(decodeString(new char[]{}, "")) ||
                Build.DISPLAY.toUpperCase().contains(decodeString(new char[]{}, ""));
    }

    private static boolean isVendorGroupC() {
        return matchesVendor(decodeString(new char[]{}, ""));
    }

    private static boolean isVendorGroupD() {
        return matchesVendor(decodeString(new char[]{}, ""));
    }

    private static boolean isVendorGroupE() {
        return matchesVendor(decodeString(new char[]{}, ""))
                || matchesVendor(decodeString(new char[]{}, ""));
    }

    private static boolean isVendorGroupF() {
        return matchesVendor(decodeString(new char[]{}, "")) ||
                matchesVendor(decodeString(new char[]{}, ""));
    }

    /**
     * Property emptiness is tested with TextUtils.isEmpty, so both null and "" count as not set.
     */
    private static boolean isVendorOrPropSet() {
        return matchesVendor(decodeString(new char[]{}, "")) ||
                !TextUtils.isEmpty(SystemProperties.getProp(decodeString(new char[]{}, ""), ""));
    }

    private static boolean hasRomProperty() {
        return !TextUtils.isEmpty(SystemProperties.getProp(decodeString(new char[]{}, ""), ""));
    }

    private static boolean hasRomPropertyValue() {
        return !TextUtils.isEmpty(SystemProperties.getProp(decodeString(new char[]{}, ""), ""));
    }

    private static boolean isVendorGroupG() {
        return matchesVendor(decodeString(new char[]{}, "")) ||
                matchesVendor(decodeString(new char[]{}, "")) ||
                matchesVendor(decodeString(new char[]{}, ""));
    }

    /**
     * Four checks are tried in order: three vendor matches, a product prefix on the uppercased
     * product, then a non-empty property. Any one makes it true.
     */
    private static boolean isProductOrVendor() {
        return matchesVendor(decodeString(new char[]{}, "")) ||
                matchesVendor(decodeString(new char[]{}, "")) ||
                matchesVendor(decodeString(new char[]{}, "")) ||
                product.toUpperCase().startsWith(decodeString(new char[]{}, "")) ||
                !TextUtils.isEmpty(SystemProperties.getProp(decodeString(new char[]{}, ""), ""));
    }

    private static boolean isVendorOrRomProperty() {
        return matchesVendor(decodeString(new char[]{}, "")) ||
                !TextUtils.isEmpty(SystemProperties.getProp(decodeString(new char[]{}, ""), ""));
    }

    private static boolean hasRomPropertyOnly() {
        return !TextUtils.isEmpty(SystemProperties.getProp(decodeString(new char[]{}, ""), ""));
    }

    /**
     * Property lookups pass "" as the default value, so a missing property counts as empty here.
     */
    private static boolean isAnyVendorOrRom() {
        return matchesVendor(decodeString(new char[]{}, ""))
                || matchesVendor(decodeString(new char[]{}, ""))
                || matchesVendor(decodeString(new char[]{}, "")) ||
                matchesVendor(decodeString(new char[]{}, "")) ||
                !TextUtils.isEmpty(SystemProperties.getProp(decodeString(new char[]{}, ""), ""));
    }

    private static boolean isVendorGroupH() {
        return matchesVendor(decodeString(new char[]{}, ""));
    }

    private static boolean hasRomPropertyThird() {
        return !TextUtils.isEmpty(SystemProperties.getProp(decodeString(new char[]{}, ""), ""));
    }

    /**
     * The property value is searched with a case-sensitive contains, unlike the case-insensitive
     * vendor matching.
     */
    private static boolean romPropertyContainsVendor() {
        return SystemProperties.getProp(decodeString(new char[]{}, ""), "")
                .contains(decodeString(new char[]{}, ""));
    }

    private static boolean hasRomPropertyOrVendor() {
        return !TextUtils.isEmpty(SystemProperties.getProp(decodeString(new char[]{}, ""), ""))
                || matchesVendor(decodeString(new char[]{}, ""));
    }

    private static boolean isVendorGroupI() {
        return matchesVendor(decodeString(new char[]{}, ""));
    }

    /**
     * Both the emptiness check and the case-insensitive equality use one property read, held in
     * value.
     */
    private static boolean romPropertyEqualsVendor() {
        String value = SystemProperties.getProp(decodeString(new char[]{}, ""), "");
        return !TextUtils.isEmpty(value) && value.equalsIgnoreCase(decodeString(new char[]{}, ""));
    }

    private static boolean hasRomPropertyFourth() {
        return !TextUtils.isEmpty(SystemProperties.getProp(decodeString(new char[]{}, ""), ""));
    }

    /**
     * Delegates to SystemProperties.matchesVendor, the same test that opens the first branch of
     * getDeviceId.
     */
    private static boolean romPropertyTruthy() {
        return SystemProperties.matchesVendor(decodeString(new char[]{}, ""));
    }

}
