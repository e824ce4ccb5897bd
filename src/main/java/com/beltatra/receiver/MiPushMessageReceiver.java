/*
 * Receives Xiaomi push SDK callbacks. An arriving notification clears this app's Xiaomi
 * notifications and starts CoreService with INTENT_EXTRA_MI_PUSH_ARRIVED, and a clicked one opens
 * MainActivity in a new task. Command responses are dispatched by command name, and on result code
 * 0 their arguments are kept in instance fields. A successful register in onReceiveRegisterResult
 * also passes the registration id to the app manager as the XIAOMI push token.
 */
package com.beltatra.receiver;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

import com.beltatra.activity.MainActivity;
import com.beltatra.app.IMClientApplication;
import com.beltatra.net.LoginSession;
import com.beltatra.service.CoreService;
import com.beltatra.utils.Logger2;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MiPushMessageReceiver extends PushMessageReceiver {
    /**
     * Boolean extra set on CoreService intents to mark that a Xiaomi notification caused the
     * start.
     */
    public static final String INTENT_EXTRA_MI_PUSH_ARRIVED= "INTENT_EXTRA_MI_PUSH_ARRIVED";

    /**
     * These fields keep the arguments of the last successful command and are written only by the
     * two command callbacks on this receiver instance.
     */
    private String mRegId;
    private long mResultCode = -1;
    private String mReason;
    private String mCommand;
    private String mMessage;
    private String mTopic;
    private String mAlias;
    private String mAccount;
    private String mStartTime;
    private String mEndTime;

    private static final String TAG = "MiPushMessageReceiver";


    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage miPushMessage) {
        String content = "onReceivePassThroughMessage is called. " + miPushMessage.toString();
        Logger2.ignoreTrace();
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage miPushMessage) {
        String content = "onNotificationMessageClicked is called. " + miPushMessage.toString();
        Logger2.ignoreTrace();
        Intent intent = new Intent(context, MainActivity.class);
        // The flag is needed because a receiver's context is not an Activity, and starting an
        // activity from such a context without NEW_TASK throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage miPushMessage) {
        String content = "onNotificationMessageArrived is called. " + miPushMessage.toString();
        Logger2.ignoreTrace();

        // Clears all of this app's Xiaomi notifications, not only the one that just arrived,
        // before starting CoreService.
        MiPushClient.clearNotification(context);
        Intent intent = new Intent();
        intent.setClass(context, CoreService.class);
        intent.putExtra(INTENT_EXTRA_MI_PUSH_ARRIVED, true);
        context.startService(intent);
    }

    //方法用来接收客户端向服务器发送命令后的响应结果。
    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        String content = "onCommandResult is called. " + message.toString();
        Logger2.ignoreTrace();

        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // The null and size guards make cmdArg1 and cmdArg2 null when fewer than one or two
        // arguments came back; accept-time with arguments [a, b] stores a as the start and b as
        // the end time.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        if ("register".equals(command)) {
            // Result code 0 means success, and in every branch any other code leaves the stored
            // fields unchanged.
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
            }
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("unset-alias".equals(command)) {
            // Unset commands also store cmdArg1, so after unset-alias mAlias holds the alias just
            // removed rather than null.
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("set-account".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAccount = cmdArg1;
            }
        } else if ("unset-account".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAccount = cmdArg1;
            }
        } else if ("subscribe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                // the stored topic is left unchanged
            }
        } else if ("accept-time".equals(command)) {
            if (message.getResultCode() == 0L) {
                mStartTime = cmdArg1;
                mEndTime = cmdArg2;
            }
        } else {
            message.getReason();
        }
    }

    //方法用来接收客户端向服务器发送注册命令后的响应结果
    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        String content = "onReceiveRegisterResult is called. " + message.toString();
        Logger2.ignoreTrace();
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        if ("register".equals(command)) {
            // Only a successful register is acted on: the id is cached in mRegId and also handed
            // to the app manager.
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
                context.getApplicationContext();
                IMClientApplication.getAppManager().setThirdPushToken(LoginSession.ThirdPushType.XIAOMI, mRegId);
            }

        }
    }


    @SuppressLint("SimpleDateFormat")
    public static String getSimpleDate() {
        // The pattern hh is a 12-hour clock with no AM/PM marker, so 14:05:09 on March 7 formats
        // as "03-07 02:05:09".
        SimpleDateFormat format = new SimpleDateFormat("MM-dd hh:mm:ss");
        return format.format(new Date());
    }


}
