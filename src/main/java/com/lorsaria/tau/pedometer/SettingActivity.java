/*
 * Settings screen for the pedometer that also runs Drive backup and restore. Choosing a value in
 * the "google_backup" list calls selectBackupAction, which connects the GoogleApiClient and then
 * either writes a backup through BackupContentsCallback or shows the restore dialogs. An action
 * requested before the connection is up waits in pendingAction until onConnected. A restore first
 * saves the current data to Drive, then opens a file picker whose request code carries the restore
 * mode back to onActivityResult, which passes the chosen file to RestoreContentsCallback.
 * Preference changes are handled only between onResume and onPause, and the client is disconnected
 * in onStop.
 */
package com.lorsaria.tau.pedometer;

import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.lorsaria.tau.pedometer.data.db.WalkRepository;
import com.lorsaria.tau.pedometer.service.AlarmReceiver;
import com.lorsaria.tau.pedometer.util.PedometerSettings;
import com.lorsaria.tau.pedometer.R;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class is responsible for displaying all the Settings options for
 * Pedometer
 * 此类负责显示应用设置的所有选项
 */
public class SettingActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * 请求码
     */
    static final int REQUEST_CODE_RESOLUTION = 1576;
    /**
     * This has the same value as REQUEST_CODE_RESOLUTION, so results from both the resolution
     * screen and the error dialog reach the REQUEST_CODE_ERROR_DIALOG case, which reconnects on
     * RESULT_OK.
     */
    static final int REQUEST_CODE_ERROR_DIALOG = 1576;
    static final int REQUEST_CODE_BACKUP = 1577;
    /**
     * The three restore codes 1578 to 1580 carry restore modes 0, 1 and 2 through the picker;
     * BackupCreatedCallback chooses the code and onActivityResult maps it back to the mode.
     */
    static final int REQUEST_CODE_RESTORE = 1578;
    static final int REQUEST_CODE_RESTORE_KEEP = 1579;
    static final int REQUEST_CODE_RESTORE_DELETE = 1580;

    /**
     * Built on first use by connectApiClient and shared with the Drive callbacks, which build and
     * start their requests with it.
     */
    GoogleApiClient apiClient;
    /**
     * 0 means no action is waiting, 1 a backup and 2 a restore, each waiting for the client to
     * connect; both onConnected and onConnectionSuspended reset it to 0.
     */
    private int pendingAction = 0;
    /**
     * Fixed title for manual backups, set in onCreate; the copies saved before a restore use a
     * dated name instead.
     */
    String backupFileName;

    /**
     * 备份文件
     *
     * @param context     上下文
     * @param outputStream 输出流
     * @return OutputStream 输出流
     */
    OutputStream writeBackup(OutputStream outputStream, Context context) {
        PedometerSettings settingsCur = PedometerSettings.getInstance(context);
        String setting = settingsCur.serialize(context);

        try {
            // The layout written is the format line "1", then the serialized settings, then the
            // CSV walk data. RestoreContentsCallback reads the first two with readLine and passes
            // the rest to importCsv.
            outputStream.write(("1" + "\n").getBytes());
            outputStream.write(setting.getBytes());
            // A failed export also gives null, so callers only need to test for null; the stream
            // is not closed here.
            if (!(new WalkRepository(context)).exportCsv(outputStream))
                outputStream = null;
        } catch (IOException e) {
            Log.e(getClass().getName(), "IOException", e);
            outputStream = null;
        }
        return outputStream;
    }

    /**
     * Sets some of the preferences hidden or visible.
     * 设置应用中一些偏好的隐藏和设置
     */
    private void updateHardwareDependentPrefs() {

        // When hardware saving is on, sleep and sensitivity are disabled; a missing key counts as
        // off, so both stay enabled.
        boolean enabled = !(this.getPreferenceScreen().getSharedPreferences()
                .getBoolean("hardware_saving", false));

        Preference sleep = findPreference("sleep");
        Preference sensitivity = findPreference("sensitivity");

        sleep.setEnabled(enabled);
        sensitivity.setEnabled(enabled);
    }

    /**
     * 恢复备份从意图
     *
     * @param data        数据
     * @param restoreMode 恢复方式
     */
    private void restoreFromIntent(Intent data, int restoreMode) {
        try {
            // The picker returns the chosen file's id under this extra key.
            DriveId driveId = data.getParcelableExtra("response_drive_id");
            // The file is opened read-only; the result callback keeps restoreMode so the import
            // knows how to treat existing data.
            Drive.DriveApi.getFile(apiClient, driveId).open(apiClient, DriveFile.MODE_READ_ONLY, null).setResultCallback(
                    new RestoreContentsCallback(this, restoreMode));
        } catch (Exception e) {
            Log.e(getClass().getName(), "Exception", e);
            showFailureMessage(1);
        }
    }

    /**
     * 连接API网络客户端
     *
     * @return GoogleApiClient 类
     */
    private GoogleApiClient connectApiClient() {
        // The first call builds the client with Drive file scope and this activity as both
        // connection listeners. Later calls connect again only when the client is neither
        // connected nor connecting, so repeated actions do not start a second connect.
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(this)
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            apiClient.connect();
        } else if (!apiClient.isConnecting() && !apiClient.isConnected()) apiClient.connect();
        return apiClient;
    }

    /**
     * 导出备份到云盘
     */
    private void exportBackupToDrive() {
        // Reached only while connected; the new contents are handled by BackupContentsCallback.
        Drive.DriveApi.newDriveContents(apiClient).setResultCallback(new BackupContentsCallback(this));
    }

    /**
     * 显示Google服务错误
     *
     * @param status 状态
     */
    private void showPlayServicesError(int status) {
        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, REQUEST_CODE_ERROR_DIALOG);
        // The helper gives no dialog for some statuses.
        if (dialog != null) dialog.show();
    }

    /**
     * 将网盘中的文件恢复到本地
     */
    private void showRestoreDialog() {
        String[] restoreChoiceItem = null;
        String restoreTitle = null;
        String cancelTitle = this.getString(android.R.string.cancel);

        // This second dialog is built here but not shown; RestoreDeleteChoiceListener shows it
        // when item 1 of the first dialog is picked.
        restoreTitle = this.getString(R.string.restore_ques_duplicate);
        restoreChoiceItem = new String[2];
        restoreChoiceItem[0] = this.getString(R.string.restore_terminal);
        restoreChoiceItem[1] = this.getString(R.string.restore_restore);
        ArrayAdapter<String> restoreAdapter = new ArrayAdapter<String>(this,
                android.R.layout.select_dialog_item);
        restoreAdapter.add(restoreChoiceItem[0]);
        restoreAdapter.add(restoreChoiceItem[1]);

        Builder restoreBuilder = new Builder(this);
        restoreBuilder.setTitle(restoreTitle);
        restoreBuilder.setNegativeButton(cancelTitle,
                new RestoreCancelListener(this));
        restoreBuilder.setAdapter(restoreAdapter, new RestoreChoiceListener(this));

        // The title and item variables are reused for keepBuilder, the dialog that opens first.
        restoreTitle = this.getString(R.string.restore_ques_keep);

        restoreChoiceItem = new String[2];
        restoreChoiceItem[0] = this.getString(R.string.restore_delete);
        restoreChoiceItem[1] = this.getString(R.string.restore_keep);
        ArrayAdapter<String> keepAdapter = new ArrayAdapter<String>(this,
                android.R.layout.select_dialog_item);
        keepAdapter.add(restoreChoiceItem[0]);
        keepAdapter.add(restoreChoiceItem[1]);

        Builder keepBuilder = new Builder(this);
        keepBuilder.setTitle(restoreTitle);
        keepBuilder.setNegativeButton(cancelTitle, new KeepCancelListener(this));
        keepBuilder.setAdapter(keepAdapter, new RestoreDeleteChoiceListener(this, restoreBuilder));

        // Only keepBuilder is shown here, through ShowDialogRunnable on the UI thread.
        runOnUiThread(new ShowDialogRunnable(this, keepBuilder));
    }

    /**
     * Action 0 shows the backup failure text, and any other value shows the restore failure text.
     */
    final void showFailureMessage(int action) {
        String result = null;
        if (action == 0) {
            result = getResources().getString(R.string.backup_fail);
        } else {
            result = getResources().getString(R.string.restore_fail);
        }
        Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
    }

    /**
     * 0 is backup success, 1 is restore success and 2 is the notice shown before the picker opens;
     * any other value shows an empty toast.
     */
    final void showSuccessMessage(int action) {
        String result = "";
        if (action == 0) {
            result = getResources().getString(R.string.backup_success);
        } else if (action == 1) {
            result = getResources().getString(R.string.restore_success);
        } else if (action == 2) {
            result = getResources().getString(R.string.restore_before);
        }
        Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
    }

    /**
     * restoreMode 0, 1 or 2 decides which restore request code the picker later returns with.
     */
    final void createDriveBackup(int restoreMode) {
        // Called only from the two restore dialog handlers; CreateBackupFileCallback saves the
        // current data before the picker opens.
        Drive.DriveApi.newDriveContents(apiClient).setResultCallback(
                new CreateBackupFileCallback(this, restoreMode));
    }

    /**
     * 当Google连接客户端连接中断时，提示待执行的动作失败
     *
     * @param status 状态
     */
    @Override
    public void onConnectionSuspended(int status) {
        // A lost connection fails the waiting action with the matching toast: 1 as a backup
        // failure, 2 as a restore failure.
        if (pendingAction == 1) {
            showFailureMessage(0);
        } else if (pendingAction == 2) {
            showFailureMessage(1);
        }
        pendingAction = 0;
    }

    /**
     * 当Google连接客户端连接成功时，执行待执行的动作
     *
     * @param bundle 组
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (pendingAction == 1) {
            exportBackupToDrive();
        } else if (pendingAction == 2) {
            showRestoreDialog();
        }
        // Reset after running so that a later reconnect does not repeat the action.
        pendingAction = 0;
    }

    /**
     * 当Google连接客户端连接失败
     *
     * @param result 结果
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // If a resolution exists, the user is sent to resolve it and the result returns under
        // REQUEST_CODE_RESOLUTION; if that intent cannot be sent, the client simply tries to
        // connect again.
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(this, REQUEST_CODE_RESOLUTION);
            } catch (IntentSender.SendIntentException e) {
                apiClient.connect();
            }
        } else showPlayServicesError(result.getErrorCode());
    }

    /**
     * 选择备份动作 备份或者恢复
     *
     * @param action 获取动作
     */
    public void selectBackupAction(int action) {
        // 1 is backup, 2 restore; when not yet connected the action is queued for onConnected. Any
        // other value returns without touching preferences.
        if (action == 1) {
            apiClient = connectApiClient();
            if (apiClient.isConnected()) {
                exportBackupToDrive();
            } else pendingAction = 1;
        } else if (action == 2) {
            apiClient = connectApiClient();
            if (apiClient.isConnected()) {
                showRestoreDialog();
            } else pendingAction = 2;
        } else return;

        // After any valid action the list is reset to "0" so the same action can be chosen again.
        // The change calls back into this method with 0, which returns at once, so there is no
        // loop.
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("google_backup", "0");
        editor.apply();
        ((ListPreference) findPreference("google_backup")).setValue("0");
    }

    /**
     * 当启动的活动返回结果时被调用
     *
     * @param requestCode 请求码
     * @param resultCode  结果码
     * @param data        数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each case acts only on RESULT_OK, so a cancelled picker or save screen changes nothing.
        switch (requestCode) {
            case REQUEST_CODE_ERROR_DIALOG:
                if (resultCode == RESULT_OK) {
                    apiClient = connectApiClient();
                }
                break;
            case REQUEST_CODE_BACKUP:
                if (resultCode == RESULT_OK) {
                    showSuccessMessage(0);
                }
                break;
            // The restore codes map back to modes 0, 1 and 2, the value chosen in the dialogs
            // before the pre-restore backup.
            case REQUEST_CODE_RESTORE:
                if (resultCode == RESULT_OK) {
                    restoreFromIntent(data, 0);
                }
                break;
            case REQUEST_CODE_RESTORE_KEEP:
                if (resultCode == RESULT_OK) {
                    restoreFromIntent(data, 1);
                }
                break;
            case REQUEST_CODE_RESTORE_DELETE:
                if (resultCode == RESULT_OK) {
                    restoreFromIntent(data, 2);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 当活动第一次被创建的时候调用此方法，初始化活动，比如：创建视图，绑定数据等
     *
     * @param savedInstanceState 保存实例数据
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared so that the first backup action builds a new client.
        apiClient = null;
        // The manual backup title becomes <app_name>_Backup.txt.
        backupFileName = getResources().getString(
                R.string.app_name);
        backupFileName += "_Backup";
        backupFileName += ".txt";
        addPreferencesFromResource(R.xml.settings);
        // Runs after the preferences are loaded, because it looks them up by key.
        updateHardwareDependentPrefs();
    }

    /**
     * 当活动被销毁时被调用
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 当活动被暂停的时候被调用
     */
    @Override
    protected void onPause() {
        // Settings are applied when the screen is left, before change listening stops.
        PedometerSettings.getInstance(this).applySettings(this);
        this.getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    /**
     * 当活动被继续的时候被调用
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so onSharedPreferenceChanged runs only while the
        // screen is in front.
        this.getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * 当在应用首选项中发生变化时被调用
     *
     * @param sharedPreferences 共享首选项
     * @param key               键
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {

        if ("high_priority".equals(key)) {
            // A prompt appears only when the setting is switched off. The dialog cannot be
            // cancelled, so the user must pick yes to keep it off or no to switch it back on.
            if (!sharedPreferences.getBoolean("high_priority", true)) {
                String dialogMessage = getResources().getString(
                        R.string.high_priority_dialog_msg);
                new Builder(this)
                        .setMessage(dialogMessage)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.yes,
                                new HighPriorityDismissListener(this))
                        .setNegativeButton(android.R.string.no,
                                new HighPriorityKeepListener(this)).show();
            }
        } else if ("hardware_saving".equals(key)) {
            updateHardwareDependentPrefs();
        } else if ("auto_start".equals(key) || "auto_stop".equals(key)) {
            // A change to either the start or the stop setting reschedules the alarms.
            AlarmReceiver.setAlarms(this);
        } else if ("google_backup".equals(key)) {
            // The list value is parsed into an action number; "0" is the idle value, which
            // selectBackupAction ignores.
            selectBackupAction(Integer.parseInt(sharedPreferences.getString("google_backup", "0")));
        }
    }

    /**
     * 当活动启动时被调用
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * 当活动已经不可见时被调用
     */
    @Override
    protected void onStop() {
        // The client is disconnected on every stop; the next backup action reconnects it through
        // connectApiClient.
        if (apiClient != null) apiClient.disconnect();
        super.onStop();
    }
}
