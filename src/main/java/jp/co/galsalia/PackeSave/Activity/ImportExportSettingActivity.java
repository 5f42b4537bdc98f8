/*
 * Backs up and restores the app's settings as a Java serialization stream that holds a tag string
 * followed by SharedPreferences maps. exportSettings always writes the "*PACKESAVE_PREF_NEW*" tag
 * and then five maps in a fixed order: common_settings minus preservedKeys,
 * packesave_common_settings, packesave_pattern_settings, packesave_passlist_settings_new and
 * custom_cidr_list_pref. importSettings reads them back in the same order. It also accepts the
 * older tag, which has no custom CIDR map, and replaces each file's contents through
 * putPreference. The export and import buttons start prompt listeners with codes 0 and 1, the same
 * codes given to the result callbacks of the create-document and open-document launchers.
 */
package jp.co.galsalia.PackeSave.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;

import androidx.activity.result.ActivityResultLauncher;

import androidx.activity.result.contract.ActivityResultContracts.CreateDocument;
import androidx.activity.result.contract.ActivityResultContracts.OpenDocument;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.daldelin.DebugLog;

import app.ui.BaseBackgroundActivity;
import app.ui.ImportExportPromptListener;
import app.ui.ImportExportResultCallback;

import jp.co.galsalia.PackeSave.CustomCidrStore;
import jp.co.galsalia.PackeSave.PassList;
import jp.co.galsalia.PackeSave.PassRuleMap;
import jp.co.galsalia.PackeSave.R;

public class ImportExportSettingActivity extends BaseBackgroundActivity {

    // common_settingsのうち、インポート/エクスポートの対象外とするキー
    public static final String[] preservedKeys = {
            "_datan2_",
            "_datan3_",
            "_datan3a_",
            "_data0_",
            "_data1_",
            "_dataa_",
            "_datan_",
    };

    // バックアップファイルに含まれる設定値として読み込みを許可するクラス
    private static final List<String> backupValueClasses = Arrays.asList(
            "java.util.HashMap",
            "java.util.LinkedHashMap",
            "java.util.HashSet",
            "java.util.LinkedHashSet",
            "java.lang.String",
            "java.lang.Boolean",
            "java.lang.Integer",
            "java.lang.Long",
            "java.lang.Float",
            "java.lang.Number"
    );

    public final ActivityResultLauncher<String> createDocumentLauncher =
            registerForActivityResult(new CreateDocument() {
                        @Override
                        public Intent createIntent(Context context, String input) {
                            String fileName = input;
                            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("*/*")
                                    .putExtra(Intent.EXTRA_TITLE, fileName);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType("application/octet-stream");
                            return intent;
                        }
                    },
                    new ImportExportResultCallback(this, 0));

    /**
     * Import launcher, paired with code 1 like the import button; OpenDocument takes an array of
     * MIME types as its input.
     */
    public final ActivityResultLauncher<String[]> openDocumentLauncher =
            registerForActivityResult(new OpenDocument(),
                    new ImportExportResultCallback(this, 1));

    /**
     * Returns true only after every expected map has been read and applied. An unknown tag returns
     * false before any preference is touched. Any IOException or ClassNotFoundException is logged
     * and gives false, and the stream is closed in every case.
     */
    public final boolean importSettings(InputStream inputStream) {
        boolean customCidrBackup = false;
        ObjectInputStream objectInputStream = null;
        try {
            objectInputStream = new ObjectInputStream(inputStream) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc)
                        throws IOException, ClassNotFoundException {
                    // Every class met in the stream, including the classes of map keys and values,
                    // must be in backupValueClasses. Anything else throws InvalidClassException,
                    // an IOException, which the catch below turns into a false result.
                    if (!backupValueClasses.contains(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unexpected class in backup file");
                    }
                    return super.resolveClass(desc);
                }
            };
            String idString = objectInputStream.readUTF();

            // The old tag is followed by four maps; the new tag is followed by a fifth map holding
            // the custom CIDR list.
            if ("*PACKESAVE_PREF*".equalsIgnoreCase(idString)) {
                // 旧形式(カスタムCIDRリストなし)
            } else if ("*PACKESAVE_PREF_NEW*".equalsIgnoreCase(idString)) {
                customCidrBackup = true;
            } else {
                return false;
            }

            SharedPreferences commonPreferences = getSharedPreferences("common_settings", MODE_PRIVATE);
            Map<String, ?> values = commonPreferences.getAll();
            SharedPreferences.Editor commonPrefEditor = commonPreferences.edit();

            // Keys in preservedKeys keep their device values, and every other existing key is
            // queued for removal. For example, with stored keys "_data0_" and "theme", only
            // "theme" is removed, and then the backup's entries are put on top. The removals only
            // take effect at apply(), so failing to read the first map leaves common_settings
            // unchanged.
            List<String> saveKeys = Arrays.asList(preservedKeys);
            Iterator<String> keyIterator = values.keySet().iterator();
            while(keyIterator.hasNext()) {
                String key = keyIterator.next();
                if (saveKeys.contains(key) == false) {
                    commonPrefEditor.remove(key);
                }
            }

            Object checkObject = objectInputStream.readObject();
            Set<Map.Entry<String, Object>> entries;
            if(checkObject instanceof Map) {
                entries = ((Map)checkObject).entrySet();
                for(Map.Entry<String, Object> entry : entries) {
                    putPreference(commonPrefEditor, entry);
                }
            } else {
                throw new IOException();
            }

            commonPrefEditor.apply();


            SharedPreferences commonSettings = getSharedPreferences("packesave_common_settings", MODE_PRIVATE);
            SharedPreferences.Editor packesaveCommonEditor = commonSettings.edit();
            // An editor's clear() is carried out before its puts when applied, so after apply()
            // the file holds just the backup's entries.
            packesaveCommonEditor.clear();
            Map<String, Object> commonValues = (Map)objectInputStream.readObject();
            entries = commonValues.entrySet();
            for(Map.Entry<String, Object> entry : entries) {
                putPreference(packesaveCommonEditor, entry);
            }
            packesaveCommonEditor.apply();

            SharedPreferences patternSettings = getSharedPreferences("packesave_pattern_settings", MODE_PRIVATE);
            SharedPreferences.Editor packesavePattern = patternSettings.edit();
            packesavePattern.clear();
            Map<String, Object> patternValues = (Map)objectInputStream.readObject();
            entries = patternValues.entrySet();
            for(Map.Entry<String, Object> entry : entries) {
                putPreference(packesavePattern, entry);
            }
            packesavePattern.apply();

            SharedPreferences passListSettings;

            // Constructs a PassList with nulls as its last three arguments, then swaps in an empty
            // PassRuleMap as the static patternRegistry before the pass-list preferences are
            // rewritten.
            new PassList(this, 100, null, null, null);
            PassList.patternRegistry = new PassRuleMap();

            passListSettings = getSharedPreferences("packesave_passlist_settings_new", MODE_PRIVATE);
            SharedPreferences.Editor patternListPackesave = passListSettings.edit();
            patternListPackesave.clear();
            Map<String, Object> patternListValues = (Map)objectInputStream.readObject();
            entries = patternListValues.entrySet();
            for(Map.Entry<String, Object> entry : entries) {
                putPreference(patternListPackesave, entry);
            }
            patternListPackesave.apply();

            // Only backups with the new tag carry this fifth map; an old-format import leaves
            // custom_cidr_list_pref as it was.
            if(customCidrBackup) {
                SharedPreferences customCidrPreferences = getSharedPreferences("custom_cidr_list_pref", MODE_PRIVATE);
                SharedPreferences.Editor customCidrPrefEditor = customCidrPreferences.edit();

                Map<String, Object> customCidrValues = (Map)objectInputStream.readObject();
                customCidrPrefEditor.clear();

                Set<Map.Entry<String, Object>> cidrEntries = customCidrValues.entrySet();
                for(Map.Entry<String, Object> entry : cidrEntries) {
                    putPreference(customCidrPrefEditor, entry);
                }

                customCidrPrefEditor.apply();

                // Drops the static in-memory custom lists so the lists held from before the import
                // are not kept alongside the new preferences.
                if(CustomCidrStore.customLists != null) {
                    CustomCidrStore.customLists.clear();
                    CustomCidrStore.customLists = null;
                }
            }

            return true;
        } catch (ClassNotFoundException | IOException e2) {
            DebugLog.log(true, this, "Backup File read error");
        } finally {
            if (objectInputStream != null) {
                try {
                    objectInputStream.close();
                } catch (IOException e3) {
                    e3.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Writes one entry with the typed setter that matches its value. Only Boolean, String,
     * Integer, Long and Float values are stored. Anything else, such as a HashSet or a null value,
     * is logged and skipped, so that key is absent after a cleared import.
     */
    public final void putPreference(SharedPreferences.Editor editor, Map.Entry<String, ?> entry) {
        Object value = entry.getValue();
        String key = entry.getKey();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            DebugLog.log(true, this, "putPref invalid. " + key + "=" + value);
        }
    }

    /**
     * Returns true only once every map is written and the stream is closed. Any IOException is
     * printed and false is returned. Closing objOutput also closes the caller's output stream.
     */
    public final boolean exportSettings(OutputStream outputStream) {
        ObjectOutputStream objOutput = null;
        try {
            objOutput = new ObjectOutputStream(outputStream);
            objOutput.writeUTF("*PACKESAVE_PREF_NEW*");

            SharedPreferences commonPref = getSharedPreferences("common_settings", MODE_PRIVATE);

            Map<String,?> keys = commonPref.getAll();

            // The preserved keys are left out of the backup, which matches importSettings keeping
            // the device's own values for them.
            for(String key : preservedKeys) {
                keys.remove(key);
            }

            objOutput.writeObject(keys);

            SharedPreferences settingCommonPref = getSharedPreferences("packesave_common_settings", MODE_PRIVATE);
            Map<String,?> savedPackesaveCommonPreferences = settingCommonPref.getAll();
            objOutput.writeObject(savedPackesaveCommonPreferences);


            SharedPreferences settingPatternPref = getSharedPreferences("packesave_pattern_settings", MODE_PRIVATE);
            Map<String,?> savedPackesavePatternPreferences = settingPatternPref.getAll();
            objOutput.writeObject(savedPackesavePatternPreferences);

            SharedPreferences patternRegPref = getSharedPreferences("packesave_passlist_settings_new", MODE_PRIVATE);
            Map<String,?> savedpatternRegPreferences = patternRegPref.getAll();
            objOutput.writeObject(savedpatternRegPreferences);

            // Always written, even when empty, so every export is in the five-map layout that
            // importSettings expects after the new tag.
            SharedPreferences customCidrListPref = getSharedPreferences("custom_cidr_list_pref", MODE_PRIVATE);
            Map<String,?> savedCustomCidrListPreferences = customCidrListPref.getAll();
            objOutput.writeObject(savedCustomCidrListPreferences);

            // Closed here, so a last part that cannot be written makes the export fail; the close
            // in the finally block is for the failure paths.
            objOutput.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (objOutput != null) {
                try {
                    objOutput.flush();
                    objOutput.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }

            }
        }

        return false;
    }

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);

        setContentView(R.layout.import_export_activity);

        Button exportButton = (Button)findViewById(R.id.export_button);
        // Code 0 for export and 1 for import, the same codes given to the launchers' result
        // callbacks.
        exportButton.setOnClickListener(new ImportExportPromptListener(this, 0));

        Button importButton = (Button)findViewById(R.id.import_button);
        importButton.setOnClickListener(new ImportExportPromptListener(this, 1));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null) {
            // The action bar's up arrow closes this screen. Other items go to the base class, and
            // a null item returns false.
            if (item.getItemId() == android.R.id.home) {
                finish();
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
        return false;
    }
}
