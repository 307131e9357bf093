/*
 * Wraps a Bluetooth lock command set behind static methods. Each sender builds an order object,
 * converts it with CMDUtils.exchangeInfo and hands it to BLEService.sendCmd along with the
 * Application saved by init. Replies come back as local broadcasts. addWLSCmdListener registers
 * two receivers per Activity: one decrypts the first 16 bytes of each reply with the key from
 * GlobalParameterUtils and routes it by its leading command code through setIBLEResponseListener,
 * and the other turns connection-state codes into listener callbacks. init must run before any
 * listener is added or command sent, because both the broadcast manager and the application
 * context start as null. Receivers stay registered until removeWLSCmdListener or
 * clearWLSCmdListener drops them.
 */
package com.renvetix.blelibrary;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvetix.blelibrary.inter.IBLEResponseListener;
import com.renvetix.blelibrary.mode.BaseTxOrder;
import com.renvetix.blelibrary.mode.CardReadStatusTxOrder;
import com.renvetix.blelibrary.mode.DeleteCardByIdTxOrder;
import com.renvetix.blelibrary.mode.DeleteFingerprintTxOrder;
import com.renvetix.blelibrary.mode.DeletePasswordTxOrder;
import com.renvetix.blelibrary.mode.FingerprintCheckTxOrder;
import com.renvetix.blelibrary.mode.GetLockStatusTxOrder;
import com.renvetix.blelibrary.mode.GetTokenTxOrder;
import com.renvetix.blelibrary.mode.OpenLockTxOrder;
import com.renvetix.blelibrary.mode.Order;
import com.renvetix.blelibrary.mode.PasswordTxOrder;
import com.renvetix.blelibrary.mode.QueryCardNumberTxOrder;
import com.renvetix.blelibrary.mode.QueryFingerprintTxOrder;
import com.renvetix.blelibrary.mode.ReadOpenLogTxOrder;
import com.renvetix.blelibrary.mode.RegisterFingerprintTxOrder;
import com.renvetix.blelibrary.mode.ResetDeviceTxOrder;
import com.renvetix.blelibrary.mode.ResetFingerprintTxOrder;
import com.renvetix.blelibrary.mode.ResetLockTxOrder;
import com.renvetix.blelibrary.mode.SetKeyPasswordTxOrder;
import com.renvetix.blelibrary.mode.SetLockDelayTxOrder;
import com.renvetix.blelibrary.mode.SetMotorTorqueTxOrder;
import com.renvetix.blelibrary.mode.SetOpenDirectionTxOrder;
import com.renvetix.blelibrary.mode.SetPasswordTxOrder;
import com.renvetix.blelibrary.mode.SetTemporaryPasswordTxOrder;
import com.renvetix.blelibrary.mode.SetTimeTxOrder;
import com.renvetix.blelibrary.mode.SetWifiName;
import com.renvetix.blelibrary.mode.SetWifiPassword;
import com.renvetix.blelibrary.mode.UpdateLockDoorInfoTxOrder;
import com.renvetix.blelibrary.mode.WriteCardModeTxOrder;
import com.renvetix.blelibrary.mode.WriteCardTxOrder;
import com.renvetix.blelibrary.utils.CMDUtils;
import com.renvetix.blelibrary.utils.ConvertUtils;
import com.renvetix.blelibrary.utils.GlobalParameterUtils;
import com.renvetix.blelibrary.utils.Logger;

import java.util.HashMap;
import java.util.Map;

public class WLSAPI {

    /**
     * Public and static, so it can be changed directly as well as through setDebug; it starts as
     * false.
     */
    public static boolean isShowLog = false;
    /**
     * Context passed to every BLEService.sendCmd call; it stays null until init, so senders called
     * earlier pass a null context.
     */
    private static Application application;

    /**
     * 左侧
     */
    public static final int DIRECTION_LEFT = 0;
    /**
     * 右侧
     */
    public static final int DIRECTION_RIGHT = 1;
    /**
     * 小扭力
     */
    public static final int MOTOR_TORQUE_LOW = 0;
    /**
     * 中扭力
     */
    public static final int MOTOR_TORQUE_MEDIUM = 1;
    /**
     * 大扭力
     */
    public static final int MOTOR_TORQUE_HIGH = 2;


    /**
     * 改变当前调试信息的输出
     * 默认为false
     */
    public static void setDebug(boolean isShow) {
        isShowLog = isShow;
    }

    /**
     * Set only in init; every listener method dereferences it, so calling them before init throws
     * NullPointerException.
     */
    private static LocalBroadcastManager localBroadcastManager;
    /**
     * Holds the reply-data receiver for each Activity and stays in step with the state map below,
     * since add, remove and clear always touch both under the same key. The maps keep strong
     * references to the activities until their entries are removed.
     */
    private static Map<Activity, BroadcastReceiver> broadcastReceiverMap_cmd = new HashMap<>();
    private static Map<Activity, BroadcastReceiver> broadcastReceiverMap_bleStare = new HashMap<>();

    /**
     * 初始化方法必须在Application中设置
     *
     * @param application
     */
    public static void init(Application application) {
        WLSAPI.application = application;
        // LocalBroadcastManager.getInstance gives one manager per process, so receivers registered
        // here only see broadcasts sent through that same manager inside the app, such as those
        // from sendBroadcast below.
        localBroadcastManager = LocalBroadcastManager.getInstance(application);
    }

    /**
     * 设置监听器
     *
     * @param activity
     * @param ibleResponse
     */
    public static void addWLSCmdListener(Activity activity, final IBLEResponseListener ibleResponse) {
        // A second call for one activity replaces its receivers instead of leaving the first pair
        // registered.
        removeWLSCmdListener(activity);

        /**
         * 设置广播接收器监听返回数据
         */
        BroadcastReceiver broadcastReceiver_cmd = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    byte[] byteArrayExtra_data = intent.getByteArrayExtra("com.renvetix.y.ble_data_byte");
                    // Replies shorter than 16 bytes are dropped without any callback; longer ones
                    // are cut to their first 16 bytes, the only block that is decrypted.
                    if (byteArrayExtra_data == null || byteArrayExtra_data.length < 16) {
                        return;
                    }
                    /**
                     * 取返回的前16位
                     */
                    byte[] response = new byte[16];
                    System.arraycopy(byteArrayExtra_data, 0, response, 0, 16);
                    /**
                     * 对返回的前16位解密
                     */
                    byte[] decrypted = CMDUtils.Decrypt(response, GlobalParameterUtils.getInstance().getKey());
                    // The hex form of the decrypted block is logged, and its first four characters
                    // are passed as the command code that setIBLEResponseListener compares with
                    // the CMD_ constants.
                    String data = CMDUtils.toHexString(decrypted);
                    Logger.show("BLEService", "===获取到响应数据=== " + data);
                    /**
                     * 返回数据回调
                     */
                    setIBLEResponseListener(data.substring(0, 4), decrypted, data, ibleResponse);
                }
            }
        };
        // LocalBroadcastManager delivers sendBroadcast intents on the main thread, so the listener
        // callbacks triggered from this receiver run there.
        localBroadcastManager.registerReceiver(broadcastReceiver_cmd, new IntentFilter("com.renvetix.y.ble_data"));
        // Saved under the Activity so removeWLSCmdListener can later unregister this exact
        // instance.
        broadcastReceiverMap_cmd.put(activity, broadcastReceiver_cmd);

        /**
         * 监听蓝牙连接状态
         */
        BroadcastReceiver broadcastReceiver_bleStare = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    // A missing extra reads as 0, which matches no case below and so produces no
                    // callback.
                    int bleState = intent.getIntExtra("com.renvetix.y.ble_connect_state", 0);
                    // -2 表示命令超时
                    if (bleState != -2) {
                        // The raw code is passed on to the chosen callback, for example 9 calls
                        // wlsBleConnectionFailed(9) and 3 calls wlsBleConnecting(3).
                        switch (bleState) {
                            // 1~6 连接中
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                                ibleResponse.wlsBleConnecting(bleState);
                                break;
                            // 7 连接成功
                            case 7:
                                ibleResponse.wlsBleConnectionSucceeded(bleState);
                                break;
                            // 8~11 连接失败
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                                ibleResponse.wlsBleConnectionFailed(bleState);
                                break;
                            // Any other code, such as 0 or 12, is ignored.
                            default:
                                break;
                        }
                    } else {
                        ibleResponse.wlsCmdTimeOut();
                    }
                }
            }
        };
        // Both receivers share the ibleResponse captured by this method, so one listener gets both
        // reply data and connection events.
        localBroadcastManager.registerReceiver(broadcastReceiver_bleStare, new IntentFilter("com.renvetix.y.ble_connect_state_change"));
        broadcastReceiverMap_bleStare.put(activity, broadcastReceiver_bleStare);
    }

    /**
     * Codes are compared as strings against the first four hex characters of a decrypted reply; a
     * case matches only on exact equality, so letter case counts, as in "051F".
     */
    private final static String CMD_UNLOCK = "0502";//开门
    private final static String CMD_CHANGE_PASSWORD = "0505";//修改管理密码
    private final static String CMD_PAUSE_UNLOCK = "051F";//暂停开锁
    private final static String CMD_RESET_CLOSE_LOCK = "050D";//初始化关锁
    private final static String CMD_CLOSE_LOCK = "0508";//关锁
    private final static String CMD_TOKEN = "0602";//令牌获取
    private final static String CMD_SET_TIME = "0604";//设置设备时间
    private final static String CMD_LOG_OPEN_READ_COUNT = "0608";//读锁开锁记录条数
    private final static String CMD_LOG_OPEN_READ = "0609";//读锁开锁记录
    private final static String CMD_GET_POWER = "0202";//获取门锁当前电量
    private final static String CMD_GET_LOCK_STATUS = "050F";//获取锁体状态

    private final static String CMD_ADD_PASSWORD = "E102";//添加临时密码
    private final static String CMD_DELETE_PASSWORD = "E202";//删除临时密码
    private final static String CMD_SET_KEY_PASSWORD = "E402";//设置键盘外部密码
    private final static String CMD_RESET_DEVICE = "E802";//重置设备
    private final static String CMD_SET_OPEN_DIRECTION = "E804";//设置开门方向
    private final static String CMD_SET_MOTOR_TORQUE = "E806";//设置电机扭力
    private final static String CMD_SET_LOCK_DELAY = "E808";//设置开锁延时关锁

    /**
     * These three are public, so callers can pass them to SEND_CMD themselves.
     */
    public final static String CMD_CARD_WRITE_NUMBER = "FC11";//写入门卡权限
    public final static String CMD_READ_CARD_NUMBER = "FC16";//读锁内门卡权限
    private final static String CMD_DELETE_CARD_BY_ID = "FC0C";//根据ID删除当前卡的权限
    private final static String CMD_WRITE_CARD_MODE = "FC02";//门卡工作模式
    private final static String CMD_WRITE_CARD_RESULT = "FC82";//门卡刷卡写入的结果，成功/失败
    public final static String CMD_READ_CARD_STATUS = "FC13";//读锁卡状态
    private final static String CMD_READ_CARD_RESULT = "FC14";//刷门卡返回的结果，成功/失败
    private final static String CMD_UPDATE_LOCK_DOOR_INFO = "FC0F";//更新锁端的门卡信息

    private final static String CMD_REGISTER_FINGERPRINT = "F002";//录入指纹
    private final static String CMD_REGISTER_FINGERPRINT_STATUS = "F003";//录入指纹状态
    private final static String CMD_REGISTER_FINGERPRINT_SUCCESS = "F004";//录入指纹成功
    private final static String CMD_QUERY_FINGERPRINT = "F102";//查询指纹权限
    private final static String CMD_RESET_FINGERPRINT = "F402";//清除录入指纹
    private final static String CMD_DELETE_FINGERPRINT = "F104"; //删除一个手指
    private final static String CMD_FINGERPRINT_CHECK = "F304";//发起查询指纹模块状态


    private final static String CMD_SET_WIFI_NAME = "1102";//设置wifi
    private final static String CMD_SET_WIFI_PASSWORD = "1202";//设置wifi密码
    private final static String CMD_WIFI_STATUS = "1301";//wifi状态

    /**
     * Builds a raw order from a hex command string and a payload for commands without a dedicated
     * order class; GET_POWER, PAUSE_UNLOCK and UNLOCK_MORE all go through here.
     */
    public static void SEND_CMD(String command, byte[] data) {
        BaseTxOrder baseTxOrder = new BaseTxOrder(command, data);
        // exchangeInfo turns the order into the form BLEService.sendCmd takes; if init was not
        // called, the context handed on is null.
        BLEService.sendCmd(application, CMDUtils.exchangeInfo(baseTxOrder));
    }

    /**
     * 发送开门开锁命令
     *
     * @param key 密钥
     */
    public static void UNLOCK(String key) {
        OpenLockTxOrder openLockTxOrder = new OpenLockTxOrder(key);
        BLEService.sendCmd(application, CMDUtils.exchangeInfo(openLockTxOrder));
    }

    /**
     * 获取令牌并保存
     *
     * @delayMillis 延时再获取（毫秒）
     */
    public static void GET_TOKEN(long delayMillis) {
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the main thread, or the constructor throws. The order is built
        // when the delay expires, not at call time.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                GetTokenTxOrder getTokenTxOrder = new GetTokenTxOrder();
                BLEService.sendCmd(application, CMDUtils.exchangeInfo(getTokenTxOrder));
            }
        }, delayMillis);
    }

    /**
     * 获取电池电量
     *
     * @param delayMillis 延时再获取（毫秒）
     */
    public static void GET_POWER(long delayMillis) {
        // Same Looper rule as GET_TOKEN; the command is sent only after delayMillis has elapsed on
        // the calling thread's Looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                SEND_CMD("0201", new byte[]{0x01, 0x01});
            }
        }, delayMillis);
    }

    /**
     * 设置门锁时间
     */
    public static void SET_TIME() {
        SetTimeTxOrder setTimeTxOrder = new SetTimeTxOrder();
        BLEService.sendCmd(application, CMDUtils.exchangeInfo(setTimeTxOrder));
    }

    /**
     * 查询锁体状态
     */
    public static void GET_LOCK_STATUS() {
        GetLockStatusTxOrder getLockStatusTxOrder = new GetLockStatusTxOrder();
        BLEService.sendCmd(application, CMDUtils.exchangeInfo(getLockStatusTxOrder));
    }

    /**
     * 写卡 存储标志
     */
    public static void WRITE_CARD_NUMBER() {
        WriteCardTxOrder writeCardTxOrder = new WriteCardTxOrder();
        BLEService.sendCmd(application, CMDUtils.exchangeInfo(writeCardTxOrder));
    }

    /**
     * 读ID卡号
     */
    public static void READ_ID_CARD_NUMBER() {
        QueryCardNumberTxOrder readIdCardNumberTxOrder = new QueryCardNumberTxOrder();
        BLEService.sendCmd(application, CMDUtils.exchangeInfo(readIdCardNumberTxOrder));
    }

    /**
     * 查询指纹信息
     */
    public static void QUERY_FINGERPRINT() {
        QueryFingerprintTxOrder queryFingerprintTxOrder = new QueryFingerprintTxOrder();
        BLEService.sendCmd(application, CMDUtils.exchangeInfo(queryFingerprintTxOrder));
    }

    /**
     * 注册指纹
     */
    public static void REGISTER_FINGERPRINT() {
        RegisterFingerprintTxOrder registerFingerprintTxOrder = new RegisterFingerprintTxOrder();
        BLEService.sendCmd(application, CMDUtils.exchangeInfo(registerFingerprintTxOrder));
    }

    /**
     * 清除所有指纹信息
     */
    public static void RESET_FINGERPRINT() {
        ResetFingerprintTxOrder resetFingerprintTxOrder = new ResetFingerprintTxOrder();
        BLEService.sendCmd(application, CMDUtils.exchangeInfo(resetFingerprintTxOrder));
    }

    /**
     * 删除指纹信息
     *
     * @param number 编号
     */
    public static void DELETE_FINGERPRINT(int number) {
        DeleteFingerprintTxOrder deleteFingerprintTxOrder = new DeleteFingerprintTxOrder(number);
        BLEService.sendCmd(application, CMDUtils.exchangeInfo(deleteFingerprintTxOrder));
    }

    /**
     * 添加临时密码
     *
     * @param oldPassword 原密码
     * @param newPassword 新密码
     */
    public static void ADD_PASSWORD(String oldPassword, String newPassword) {
        SetPasswordTxOrder setPasswordTxOrder = new SetPasswordTxOrder(oldPassword, newPassword);
        BLEService.sendCmd(application, CMDUtils.exchangeInfo(setPasswordTxOrder));
    }

    /**
     * 设置密码
     *
     * @param oldPassword 原密码
     * @param newPassword 新密码
     */
    public static void SET_PASSWORD(final String oldPassword, final String newPassword, long delayMillis) {
        //第一步 发送旧密码
        PasswordTxOrder passwordTxOrder = new PasswordTxOrder(Order.TYPE.RESET_PASSWORD, oldPassword);
        // The old-password order goes out at once; the new-password order is queued on the calling
        // thread's Looper and sent delayMillis later, whether or not a reply to the first has
        // arrived.
        BLEService.sendCmd(application, CMDUtils.exchangeInfo(passwordTxOrder));
        //第二步 延时后发送新密码
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // newPassword is final so the delayed Runnable can read it, and this order is only
                // built when the Runnable runs.
                PasswordTxOrder passwordTxOrder = new PasswordTxOrder(Order.TYPE.RESET_PASSWORD2, newPassword);
                BLEService.sendCmd(application, CMDUtils.exchangeInfo(passwordTxOrder));
            }
        }, delayMillis);
    }

    /**
     * 设置密码键盘外部密码
     */
    public static void SET_KEY_PASSWORD(String password) {
        // getBytes() uses the platform default charset, UTF-8 on Android, so digits become one
        // byte each; for example, "1234" becomes 0x31 0x32 0x33 0x34.
        byte[] data = password.getBytes();
        SetKeyPasswordTxOrder setKeyPasswordTxOrder = new SetKeyPasswordTxOrder(data);
        BLEService.sendCmd(application, CMDUtils.exchangeInfo(setKeyPasswordTxOrder));
    }


    /**
     * 设置临时密码
     *
     * @param password       密码(6位)
     * @param type           类型
     * @param startTimestamp 起始时间戳
     * @param endTimestamp   结束时间戳 输入0时时长为0
     */
    public static void SET_KEY_PASSWORD(String password, int type, long startTimestamp, long endTimestamp) {
        // The duration is end minus start, and an end of 0 forces a duration of 0 rather than a
        // negative value. For example, start 1000 and end 4600 give 3600, while start 1000 and end
        // 0 give 0.
        long time = 0;
        if (endTimestamp != 0) {
            time = endTimestamp - startTimestamp;
        }
        //先将密码转化为字符数组
        char[] pwdArray = password.toCharArray();
        //然后存到byte字节数组
        byte[] pwd = {(byte) pwdArray[0], (byte) pwdArray[1], (byte) pwdArray[2], (byte) pwdArray[3], (byte) pwdArray[4], (byte) pwdArray[5]};
        // The pwd array above takes the first six characters, each cast down to its low 8 bits; a
        // password shorter than six characters throws ArrayIndexOutOfBoundsException, and extra
        // characters are ignored.
        SetTemporaryPasswordTxOrder setTemporaryPasswordTxOrder = new SetTemporaryPasswordTxOrder(pwd, type, startTimestamp, time);
        BLEService.sendCmd(application, CMDUtils.exchangeInfo(setTemporaryPasswordTxOrder));
    }

    /**
     * 删除临时密码
     *
     * @param codeOld 原密码
     * @param codeNew 新密码
     */
    public static void DELETE_PASSWORD(String codeOld, String codeNew) {
        //先将密码转化为字符数组
        char[] pwdOld = codeOld.toCharArray();
        char[] pwdNew = codeNew.toCharArray();
        // The payload is 13 bytes: the fixed lead byte 0x0C, then the first six characters of
        // codeOld, then the first six of codeNew, each truncated to a byte. Either string shorter
        // than six characters throws ArrayIndexOutOfBoundsException.
        byte[] pwd = {0xC, (byte) pwdOld[0], (byte) pwdOld[1], (byte) pwdOld[2], (byte) pwdOld[3],
                (byte) pwdOld[4], (byte) pwdOld[5], (byte) pwdNew[0], (byte) pwdNew[1],
                (byte) pwdNew[2], (byte) pwdNew[3], (byte) pwdNew[4], (byte) pwdNew[5]};

        DeletePasswordTxOrder deletePasswordTxOrder = new DeletePasswordTxOrder(pwd);
        BLEService.sendCmd(application, CMDUtils.exchangeInfo(deletePasswordTxOrder));
    }

    /**
     * 设置WiFi名称
     *
     * @param content ACSCII码
     */
    public static void SET_WIFI_NAME(byte[] content) {
        // The bytes are passed through as given; no encoding or length check happens at this
        // level.
        SetWifiName setWifiName = new SetWifiName(content);
        BLEService.sendCmd(application, CMDUtils.exchangeInfo(setWifiName));
    }

    /**
     * 设置WiFi密码
     *
     * @param content ACSCII码
     */
    public static void SET_WIFI_PASSWORD(byte[] content) {
        SetWifiPassword setWifiPassword = new SetWifiPassword(content);
        BLEService.sendCmd(application, CMDUtils.exchangeInfo(setWifiPassword));
    }

    /**
     * 查询门卡状态
     */
    public static void READ_CARD_STATUS() {
        CardReadStatusTxOrder cardReadStatusTxOrder = new CardReadStatusTxOrder();
        BLEService.sendCmd(application, CMDUtils.exchangeInfo(cardReadStatusTxOrder));
    }

    /**
     * 清除门锁参数，恢复出厂设置
     */
    public static void RESET_DEVICE() {
        // RESET_DEVICE and CLEAR_DOOR_CARD build the same order class and differ only in the
        // argument: 0 here and 2 in CLEAR_DOOR_CARD.
        ResetDeviceTxOrder resetDeviceTxOrder = new ResetDeviceTxOrder(0);
        BLEService.sendCmd(application, CMDUtils.exchangeInfo(resetDeviceTxOrder));
    }

    /**
     * 清空门锁内所有门卡
     */
    public static void CLEAR_DOOR_CARD() {
        ResetDeviceTxOrder resetDeviceTxOrder = new ResetDeviceTxOrder(2);
        BLEService.sendCmd(application, CMDUtils.exchangeInfo(resetDeviceTxOrder));
    }

    /**
     * 授权门卡工作模式
     *
     * @param cardWorkModel
     */
    public static void WRITE_CARD_MODE(long cardWorkModel) {
        WriteCardModeTxOrder writeCardModeTxOrder = new WriteCardModeTxOrder(cardWorkModel);
        BLEService.sendCmd(application, CMDUtils.exchangeInfo(writeCardModeTxOrder));
    }

    /**
     * 更新锁端门卡信息
     */
    public static void WRITE_DOOR_INFO() {
        UpdateLockDoorInfoTxOrder updateLockDoorInfoTxOrder = new UpdateLockDoorInfoTxOrder();
        BLEService.sendCmd(application, CMDUtils.exchangeInfo(updateLockDoorInfoTxOrder));
    }

    /**
     * 删除当前门卡信息
     *
     * @param id
     */
    public static void DELETE_CARD_BY_ID(String id) {
        DeleteCardByIdTxOrder deleteCardByIdTxOrder = new DeleteCardByIdTxOrder(id);
        BLEService.sendCmd(application, CMDUtils.exchangeInfo(deleteCardByIdTxOrder));
    }

    /**
     * 读开锁记录
     */
    public static void READ_OPEN_LOG() {
        ReadOpenLogTxOrder readOpenLogTxOrder = new ReadOpenLogTxOrder();
        BLEService.sendCmd(application, CMDUtils.exchangeInfo(readOpenLogTxOrder));
    }

    /**
     * CMD_FINGERPRINT_CHECK
     */
    public static void CHECK_FINGERPRINT() {
        FingerprintCheckTxOrder fingerprintCheckTxOrder = new FingerprintCheckTxOrder();
        BLEService.sendCmd(application, CMDUtils.exchangeInfo(fingerprintCheckTxOrder));
    }

    /**
     * 初始化关锁
     */
    public static void RESET_CLOSE_LOCK() {
        ResetLockTxOrder resetLockTxOrder = new ResetLockTxOrder();
        BLEService.sendCmd(application, CMDUtils.exchangeInfo(resetLockTxOrder));
    }

    /**
     * 设置开锁方向
     *
     * @param direction 0左 1右 {@link #DIRECTION_LEFT}
     */
    public static void SET_OPEN_DIRECTION(int direction) {
        // direction is forwarded unchecked; the class offers DIRECTION_LEFT (0) and
        // DIRECTION_RIGHT (1) for it.
        SetOpenDirectionTxOrder setOpenDirectionTxOrder = new SetOpenDirectionTxOrder(direction);
        BLEService.sendCmd(application, CMDUtils.exchangeInfo(setOpenDirectionTxOrder));
    }

    /**
     * 设置电机扭力
     *
     * @param torque {@link #MOTOR_TORQUE_LOW}
     */
    public static void SET_MOTOR_TORQUE(int torque) {
        // torque is forwarded unchecked; the class offers MOTOR_TORQUE_LOW, MOTOR_TORQUE_MEDIUM
        // and MOTOR_TORQUE_HIGH, which are 0, 1 and 2.
        SetMotorTorqueTxOrder setMotorTorqueTxOrder = new SetMotorTorqueTxOrder(torque);
        BLEService.sendCmd(application, CMDUtils.exchangeInfo(setMotorTorqueTxOrder));
    }

    /**
     * 设置开锁延迟
     *
     * @param delay 时间3~8秒
     */
    public static void SET_LOCK_DELAY(int delay) {
        // The range check only writes an error log; the order below is still built and sent with
        // the given value, for example 10.
        if (delay < 3 || delay > 8) {
            Logger.show("BLEService", "The delay must be 3 to 8 seconds", Log.ERROR);
        }
        SetLockDelayTxOrder setLockDelayTxOrder = new SetLockDelayTxOrder(delay);
        BLEService.sendCmd(application, CMDUtils.exchangeInfo(setLockDelayTxOrder));
    }

    /**
     * 暂停开锁
     */
    public static void PAUSE_UNLOCK() {
        SEND_CMD(CMD_GET_LOCK_STATUS, new byte[]{0x01, 0x01});
    }

    /**
     * 发送0581开锁命令
     *
     * @param key
     * @param number
     */
    public static void UNLOCK_MORE(String key, int number) {
        // key must have at least six characters; only the first six are sent, each truncated to a
        // byte.
        char[] pwdOld = key.toCharArray();
        // Turns number into one set bit. For example, 0 gives 1, 3 gives 8, and 7 gives 128, which
        // the byte cast stores as 0x80 (-128). Values 8 to 30 give a power whose low byte is 0, 31
        // and above saturate to Integer.MAX_VALUE whose low byte is 0xFF, and a negative number
        // gives a fraction that truncates to 0.
        int no = (int) Math.pow(2, number);
        // Ten-byte payload: lead byte 0x09, six key characters, the bit byte from above, then two
        // zero bytes.
        byte[] pwd = {0x09, (byte) pwdOld[0], (byte) pwdOld[1],
                (byte) pwdOld[2], (byte) pwdOld[3], (byte) pwdOld[4],
                (byte) pwdOld[5], (byte) no, (byte) 0x00, (byte) 0x00};
        SEND_CMD("0581", pwd);
    }

    /**
     * 设置命令反馈监听
     *
     * @param cmd      反馈的指令
     * @param bytes    原返回的byte数组
     * @param data     原返回的HEX格式的数据
     * @param callback 回调
     */
    private static void setIBLEResponseListener(String cmd, byte[] bytes, String data, IBLEResponseListener callback) {
        // bytes is the decrypted block and data its hex text; each case reads fixed positions from
        // it, and most treat byte 3 as a status.
        boolean isSuccess;
        byte errorCode;
        switch (cmd) {
            case CMD_UNLOCK://解锁反馈
                // This is the pattern most cases repeat: byte 3 is passed on as errorCode, and
                // isSuccess is true only when it is 0.
                errorCode = bytes[3];
                isSuccess = errorCode == 0 ? true : false;
                callback.wlsUnlock(isSuccess, errorCode);
                break;
            case CMD_CHANGE_PASSWORD://修改管理密码反馈
                errorCode = bytes[3];
                isSuccess = errorCode == 0 ? true : false;
                callback.wlsChangePassword(isSuccess, errorCode);
                break;
            case CMD_PAUSE_UNLOCK://暂停开锁反馈
                errorCode = bytes[3];
                isSuccess = errorCode == 0 ? true : false;
                callback.wlsPauseUnlock(isSuccess, errorCode);
                break;
            case CMD_RESET_CLOSE_LOCK://初始化关锁反馈
                errorCode = bytes[3];
                isSuccess = errorCode == 0 ? true : false;
                callback.wlsResetCloseLock(isSuccess, errorCode);
                break;
            case CMD_CLOSE_LOCK://关锁反馈
                errorCode = bytes[3];
                isSuccess = errorCode == 0 ? true : false;
                callback.wlsLock(isSuccess, errorCode);
                break;
            case CMD_TOKEN://令牌获取反馈
                // The token is bytes 3 to 6 in order. It is stored in GlobalParameterUtils before
                // the callback, so a listener that sends a command from wlsGetToken already finds
                // it set.
                byte[] token = new byte[4];
                token[0] = bytes[3];
                token[1] = bytes[4];
                token[2] = bytes[5];
                token[3] = bytes[6];
                // The version joins bytes 8 and 9 as signed decimals; for example, 1 and 5 give
                // "1.5", and a byte of 0xFF would show as -1.
                String version = bytes[8] + "." + bytes[9];
                byte exKey0 = bytes[10];
                byte exKey1 = bytes[11];
                byte exKey2 = bytes[12];
                int personNum = Integer.parseInt(data.substring(26, 30), 16);
                GlobalParameterUtils.getInstance().setToken(token);
                GlobalParameterUtils.getInstance().setVersion(version);
                callback.wlsGetToken(token, version);
                break;
            case CMD_SET_TIME://设置门锁时间反馈
                errorCode = bytes[3];
                isSuccess = errorCode == 0 ? true : false;
                callback.wlsSetTime(isSuccess, errorCode);
                break;
            case CMD_LOG_OPEN_READ_COUNT://读锁开锁记录条数反馈
                // Byte 3 is passed as the record count; because it is a signed byte, counts above
                // 127 arrive negative.
                callback.wlsReadLogStart(bytes[3]);
                break;
            case CMD_LOG_OPEN_READ://读锁开锁记录反馈
                //总条数
                byte total = bytes[2];
                //当前获取第几条
                byte current = bytes[3];
                // ConvertUtils.getBit must yield at least eight binary characters here, or
                // substring throws. The first six characters are parsed as seq and the last two as
                // msg_id; for example, "00001101" gives seq 3 and msg_id 1.
                int seq = Integer.parseInt(ConvertUtils.getBit(current).substring(0, 6), 2);
                int msg_id = Integer.parseInt(ConvertUtils.getBit(current).substring(6, 8), 2);
                //时间戳
                byte[] time_byte = new byte[4];
                // Bytes 4 to 7 form the timestamp, converted by ConvertUtils.BytesToLong in the
                // order copied; the whole block is also passed on so the listener can read the
                // remaining fields.
                time_byte[0] = bytes[4];
                time_byte[1] = bytes[5];
                time_byte[2] = bytes[6];
                time_byte[3] = bytes[7];
                long timestamp = ConvertUtils.BytesToLong(time_byte);
                callback.wlsReadLogProgress(total, seq, msg_id, timestamp, bytes);
                break;
            case CMD_GET_POWER://获取电量反馈
                errorCode = bytes[3];
                // Byte 3 is the battery level and counts as success when it is not above 100. It
                // is saved to GlobalParameterUtils before the callback runs.
                isSuccess = errorCode <= 100 ? true : false;
                //保存电量
                GlobalParameterUtils.getInstance().setPower(errorCode);
                callback.wlsGetPower(isSuccess, errorCode);
                break;
            case CMD_GET_LOCK_STATUS://查询锁体状态反馈
                errorCode = bytes[3];
                callback.wlsGetLockStatus(errorCode);
                break;
            case CMD_DELETE_PASSWORD://密码删除反馈
                errorCode = bytes[3];
                isSuccess = errorCode == 0 ? true : false;
                callback.wlsDeletePassword(isSuccess, errorCode);
                break;
            case CMD_SET_KEY_PASSWORD://设置密码键盘外部密码反馈
                errorCode = bytes[3];
                isSuccess = errorCode == 0 ? true : false;
                callback.wlsSetKeyPassword(isSuccess, errorCode);
                break;
            case CMD_RESET_DEVICE://重置设备反馈
                errorCode = bytes[3];
                isSuccess = errorCode == 0 ? true : false;
                callback.wlsResetDevice(isSuccess, errorCode);
                break;
            case CMD_SET_OPEN_DIRECTION://设置开锁方向反馈
                errorCode = bytes[3];
                isSuccess = errorCode == 0 ? true : false;
                callback.wlsSetOpenDirection(isSuccess, errorCode);
                break;
            case CMD_SET_MOTOR_TORQUE://设置电机扭力反馈
                errorCode = bytes[3];
                isSuccess = errorCode == 0 ? true : false;
                callback.wlsSetMotorTorque(isSuccess, errorCode);
                break;
            case CMD_SET_LOCK_DELAY://设置开锁延时关锁反馈
                errorCode = bytes[3];
                isSuccess = errorCode == 0 ? true : false;
                callback.wlsSetLockDelay(isSuccess, errorCode);
                break;
            case CMD_REGISTER_FINGERPRINT://录入指纹反馈
                errorCode = bytes[3];
                // Here byte 4 goes to the callback instead of the status byte, which is used only
                // to set isSuccess.
                byte keyMode = bytes[4];
                isSuccess = errorCode == 0 ? true : false;
                callback.wlsRegisterFingerprint(isSuccess, keyMode);
                break;
            case CMD_REGISTER_FINGERPRINT_STATUS://录入指纹状态反馈
                errorCode = bytes[3];
                isSuccess = errorCode == 0 ? true : false;
                callback.wlsRegisterFingerprintStatus(isSuccess, errorCode);
                break;
            case CMD_REGISTER_FINGERPRINT_SUCCESS://录入指纹成功反馈
                // Bytes 4 and 5 are swapped, with byte 5 first, so twoBytesToInteger receives them
                // in the reverse of their order in the reply.
                byte[] key = new byte[2];
                key[0] = bytes[5];
                key[1] = bytes[4];
                int fingerprint_id = CMDUtils.twoBytesToInteger(key);
                errorCode = bytes[3];
                isSuccess = errorCode == 0 ? true : false;
                callback.wlsRegisterFingerprintSuccess(isSuccess, errorCode, fingerprint_id);
                break;
            case CMD_QUERY_FINGERPRINT://查询指纹记录反馈
                errorCode = bytes[3];
                callback.wlsQueryFingerprint(errorCode);
                break;
            case CMD_RESET_FINGERPRINT://清除指纹记录反馈
                errorCode = bytes[3];
                isSuccess = errorCode == 0 ? true : false;
                callback.wlsResetFingerprint(isSuccess, errorCode);
                break;
            case CMD_DELETE_FINGERPRINT://删除指纹记录反馈
                errorCode = bytes[3];
                isSuccess = errorCode == 0 ? true : false;
                callback.wlsDeleteFingerprint(isSuccess, errorCode);
                break;
            case CMD_FINGERPRINT_CHECK://查询指纹模块状态反馈
                errorCode = bytes[3];
                isSuccess = errorCode == 0 ? true : false;
                callback.wlsFingerprintCheck(isSuccess, errorCode);
                break;
            case CMD_SET_WIFI_NAME://设置WiFi名称反馈
                errorCode = bytes[3];
                isSuccess = errorCode == 0 ? true : false;
                callback.wlsSetWifiName(isSuccess, errorCode);
                break;
            case CMD_SET_WIFI_PASSWORD://设置WiFi密码反馈
                errorCode = bytes[3];
                isSuccess = errorCode == 0 ? true : false;
                callback.wlsSetWifiPassword(isSuccess, errorCode);
                break;
            case CMD_WIFI_STATUS://查询wifi状态反馈
                errorCode = bytes[3];
                isSuccess = errorCode == 0 ? true : false;
                callback.wlsWifiStatus(isSuccess, errorCode);
                break;
            case CMD_DELETE_CARD_BY_ID://根据ID删除门卡信息反馈
                errorCode = bytes[3];
                isSuccess = errorCode == 0 ? true : false;
                callback.wlsDeleteCardById(isSuccess, errorCode);
                break;
            case CMD_WRITE_CARD_MODE://工作模式反馈
                errorCode = bytes[3];
                isSuccess = errorCode == 0 ? true : false;
                callback.wlsWriteCardMode(isSuccess, errorCode);
                break;
            case CMD_UPDATE_LOCK_DOOR_INFO://同步锁端门卡信息反馈
                errorCode = bytes[3];
                isSuccess = errorCode == 0 ? true : false;
                callback.wlsUpdateLockDoorInfo(isSuccess, errorCode);
                break;
            case CMD_WRITE_CARD_RESULT:
                errorCode = bytes[3];
                long uid = -1;
                // Byte 2 gives uidLen, and uidLen - 1 UID bytes are read; byte 3 is the status.
                int uidLen = bytes[2];
                // A UID is decoded only when the status is 0, uidLen is between 2 and 9 so the UID
                // fits in a long's 8 bytes, and the last index read, uidLen + 2, lies inside the
                // block.
                if (errorCode == 0x00 && uidLen > 1 && uidLen - 1 <= Long.SIZE / Byte.SIZE
                        && uidLen + 2 < bytes.length) {
                    isSuccess = true;
                    byte[] uidBytes = new byte[uidLen - 1];
                    //卡号按倒序存放
                    for (int i = 0; i < uidLen - 1; i++) {
                        // Reads backwards from bytes[uidLen + 2] down to bytes[4]; for example,
                        // with uidLen 5, uidBytes becomes bytes 7, 6, 5 and 4.
                        uidBytes[i] = bytes[uidLen + 2 - i];
                    }
                    uid = 0;
                    for (byte b : uidBytes) {
                        // Each step shifts the value left by 8 and adds the next byte, masked with
                        // 0xFF to stop sign extension. For example, if bytes 4 to 7 are 0x11 0x22
                        // 0x33 0x44, uid becomes 0x44332211.
                        uid = (uid << 8) | (b & 0xFF);
                    }
                } else {
                    isSuccess = false;
                    // On this path uid stays -1 and errorCode is replaced by byte 4. This happens
                    // even when the status byte was 0 but uidLen or the block length failed the
                    // check.
                    errorCode = bytes[4];
                }
                callback.wlsWriteCardResult(isSuccess, errorCode, uid);
                break;
            default://未定义的命令反馈
                // Unrecognised codes hand the four-character code and the raw decrypted block to
                // the listener.
                callback.wlsUndefinedFeedback(cmd, bytes);
                break;
        }
    }

    /**
     * 移除注册的所有监听
     */
    public static void clearWLSCmdListener() {
        // Only the command map's keys are walked; this covers the state receivers too, because
        // every add, remove and clear updates both maps under the same Activity.
        for (Activity key : broadcastReceiverMap_cmd.keySet()) {
            localBroadcastManager.unregisterReceiver(broadcastReceiverMap_cmd.get(key));
            localBroadcastManager.unregisterReceiver(broadcastReceiverMap_bleStare.get(key));
        }
        // The maps are cleared after the loop rather than inside it, so their key sets are not
        // modified while being iterated.
        broadcastReceiverMap_cmd.clear();
        broadcastReceiverMap_bleStare.clear();
    }

    /**
     * 根据页面移除相应监听
     */
    public static void removeWLSCmdListener(Activity activity) {
        // addWLSCmdListener also calls this before registering; for an Activity with no entry, get
        // returns null, and that null is what is passed to unregisterReceiver.
        localBroadcastManager.unregisterReceiver(broadcastReceiverMap_cmd.get(activity));
        localBroadcastManager.unregisterReceiver(broadcastReceiverMap_bleStare.get(activity));
        // Removing the entries drops the maps' references to the Activity.
        broadcastReceiverMap_cmd.remove(activity);
        broadcastReceiverMap_bleStare.remove(activity);
    }

    /**
     * 发送广播
     *
     * @param intent 意图
     */
    public static void sendBroadcast(Intent intent) {
        // Delivers only to receivers registered on this process's LocalBroadcastManager, such as
        // the two added per Activity above. For example, an intent with action
        // "com.renvetix.y.ble_data" and a byte array extra under "com.renvetix.y.ble_data_byte"
        // reaches the reply receiver.
        localBroadcastManager.sendBroadcast(intent);
    }
}
