/*
 * Loads per-device audio reader settings from an encrypted resource bundled beside the class and
 * exposes them through static getters. The constructor reads the resource into one string and
 * hands it to loadConfig, which Base64-decodes it, decrypts it with cipherKey via ByteCodec, drops
 * the first 16 characters and parses the rest as JSON. Each setting is a list of rules that
 * readSetting matches against this phone's manufacturer and model strings. The five results live
 * in static fields shared by every instance, so any successful load replaces the values that all
 * callers see.
 */
package com.bbpos.swiper;

import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import biz.source_code.base64Coder.Base64Coder;

import com.bbpos.swiper.SignalDetector.ReaderModel;

final class ModelConfig {
    /**
     * Key passed to ByteCodec.decryptDesEde on every configuration load.
     */
    private byte[] cipherKey = new byte[] {
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };
    /**
     * Timestamp string of the loaded config; it stays empty until the first successful load, so
     * loadConfig skips the age check on that first load.
     */
    private static String version = "";
    private static int volumeOffset = 0;
    private static boolean lowPower = false;
    private static ReaderModel readerModel = null;
    private static int sensitivity = 0;

    private static final String manufacturer = Build.MANUFACTURER;
    private static final String model = Build.MODEL;

    public ModelConfig() {
        try {
            // Lines are joined without separators, so the Base64 text may be split over several
            // lines in the resource.
            InputStream is = getClass().getResourceAsStream("/com/bbpos/swiper/z.cfg");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder out = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) out.append(line);
            reader.close();

            // The boolean result is ignored; if loading fails or reading the resource throws, the
            // exception is swallowed and the static settings keep their previous values.
            loadConfig(out.toString());
        }
        catch (Exception e) {
        }
    }

    public static int getVolumeOffset() {
        return volumeOffset;
    }

    public static boolean isLowPower() {
        return lowPower;
    }

    public static ReaderModel getReaderModel() {
        return readerModel;
    }

    public static int getSensitivity() {
        return sensitivity;
    }

    /**
     * Returns true only if every step succeeds; parsed values are held in locals and copied to the
     * static fields at the end, so a failure partway never leaves a mix of old and new settings.
     */
    public final boolean loadConfig(String jsonString) {
        if (null == jsonString || jsonString.length() == 0)
            return false;

        String newVersion;
        int newVolumeOffset;
        boolean newLowPower;
        ReaderModel newReaderModel;
        int newSensitivity;
        try {
            String plaintext = new String(ByteCodec.decryptDesEde(cipherKey, Base64Coder.decode(jsonString)));
            // The first 16 characters of the decrypted text are discarded before JSON parsing; a
            // plaintext shorter than that throws and yields false.
            String decodedContent = plaintext.substring(16);
            if (null == decodedContent || decodedContent.length() == 0)
                return false;

            JSONObject jsonObject = new JSONObject(decodedContent);

            // fetch version
            newVersion = jsonObject.getString("version");
            if (null == newVersion || newVersion.length() == 0)
                return false;

            if (null != version && version.length() != 0) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddkkmm",
                        Locale.ENGLISH);
                // Versions are parsed as yyyyMMddkkmm timestamps; a strictly older file is
                // rejected, one with the same version is applied again, and an unparseable version
                // throws and yields false.
                if (dateFormat.parse(newVersion).before(dateFormat.parse(version))) {
                    // new version is before current version
                    // skip this
                    return false;
                }
            }

            // fetch setting1~4
            int value = readSetting(jsonObject, "setting1");
            // readSetting returns -100 when no rule matches, which maps to an offset of 0; a rule
            // whose value is itself -100 is treated the same way.
            newVolumeOffset = (value != -100) ? value : 0;

            value = readSetting(jsonObject, "setting2");
            // Any value other than 1, including the -100 no-match result, leaves low power off.
            newLowPower = value == 1;

            int modelType = readSetting(jsonObject, "setting3");
            // Codes 1 to 4 choose a specific ReaderModel; anything else, including no match, falls
            // back to NORMAL.
            if (modelType == 1)
                newReaderModel = ReaderModel.MOTOROLA;
            else if (modelType == 2)
                newReaderModel = ReaderModel.NexusOneWithOldSwiper;
            else if (modelType == 3)
                newReaderModel = ReaderModel.DiffNew2K;
            else if (modelType == 4)
                newReaderModel = ReaderModel.DiffNew4K;
            else
                newReaderModel = ReaderModel.NORMAL;

            value = readSetting(jsonObject, "setting4");
            newSensitivity = (value != -100) ? value : 0;
        } catch (Exception e) {
            // Reached when a settings key is absent (getJSONArray throws), the JSON is malformed,
            // Base64 decoding or decryption fails, or a date cannot be parsed.
            return false;
        }

        version = newVersion;
        volumeOffset = newVolumeOffset;
        lowPower = newLowPower;
        readerModel = newReaderModel;
        sensitivity = newSensitivity;

        return true;
    }

    /**
     * Scans the rule array under objName in order and returns the value of the first model entry
     * matching this device, or -100 if none does. Each rule holds a manuf array and a model array
     * of objects with a list array and an optional value. Example: with manufacturer abc, the rule
     * {manuf:[ab], model:[{list:[], value:3}]} matches because abc contains ab and the empty list
     * matches any model, giving 3.
     */
    private int readSetting(JSONObject jsonObject, String objName) throws JSONException {
        if (null == jsonObject || null == objName || objName.length() == 0)
            return -100;
        JSONArray objArray = jsonObject.getJSONArray(objName);

        for (int infoCnt = 0; infoCnt < objArray.length(); infoCnt++) {
            JSONObject phoneInfo = objArray.getJSONObject(infoCnt);
            if (phoneInfo == null)
                break;

            JSONArray manufArray, modelArray;
            if (phoneInfo.has("manuf"))
                manufArray = phoneInfo.getJSONArray("manuf");
            else
                manufArray = null;

            if (phoneInfo.has("model"))
                modelArray = phoneInfo.getJSONArray("model");
            else
                modelArray = null;

            // Ends the whole scan, not just this rule, so later rules are never checked.
            if (manufArray == null || modelArray == null)
                break;

            boolean matchedManuf = false;
            for (int manufCnt = 0; manufCnt < manufArray.length(); manufCnt++) {
                if (manufArray.isNull(manufCnt))
                    continue;
                String manufString = manufArray.getString(manufCnt);
                // Matches on case-insensitive equality or on Build.MANUFACTURER containing the
                // entry, the latter case-sensitive; null entries are skipped.
                if (manufString.equalsIgnoreCase(manufacturer) ||
                        manufacturer.contains(manufString)) {
                    matchedManuf = true;
                    break;
                }
            }
            // An empty manuf array matches every manufacturer; if the manufacturer matched but no
            // model entry does, the scan moves on to the next rule.
            if (matchedManuf || manufArray.length() == 0) {
                for (int modelCnt = 0; modelCnt < modelArray.length(); modelCnt++) {
                    JSONObject modelObject = modelArray.getJSONObject(modelCnt);

                    JSONArray modelListArray;
                    if (modelObject.has("list"))
                        modelListArray = modelObject.getJSONArray("list");
                    else
                        modelListArray = null;

                    // A model entry without list stops the model scan for this rule only.
                    if (modelListArray == null)
                        break;

                    boolean matchedModel = false;
                    for (int listCnt = 0; listCnt < modelListArray.length(); listCnt++) {
                        if (modelListArray.isNull(listCnt))
                            continue;
                        String modelString = modelListArray.getString(listCnt);
                        if (modelString.equalsIgnoreCase(model) ||
                                model.contains(modelString)) {
                            matchedModel = true;
                            break;
                        }
                    }

                    // An empty list matches every model; a matched entry without value yields
                    // -100, which callers handle as the no-match default.
                    if (!matchedModel && modelListArray.length()>0)
                        continue;
                    else {
                        int val = -100;
                        if (modelObject.has("value"))
                            val = modelObject.getInt("value");
                        return val;
                    }
                }
            }
        }

        return -100;
    }
}
