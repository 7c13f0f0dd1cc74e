/*
 * uni-app plugin module that gives JavaScript calendar reminder operations. addToCalendar parses
 * the reminder options and checks calendar permission through UniAppHelper. With permission it
 * hands the event to CalendarReminderUtil and reports the outcome through the callback; without
 * it, it starts a permission request and reports failure at once. getCalendarEventCount runs
 * synchronously and returns the list CalendarReminderUtil.queryCalendarEvent gives back.
 * toActivity opens MainActivity for a result, and onActivityResult forwards its "response" extra
 * to JavaScript as an event.
 */
package com.app.primary.uni_plugin.module;

import android.content.Intent;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSONObject;
import com.app.primary.helper.UniAppHelper;
import com.app.primary.ui.main.MainActivity;
import com.app.primary.util.CalendarReminderUtil;
import com.hjq.toast.Toaster;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarReminderModule extends UniModule {

  /**
   * Shared by toActivity and onActivityResult; both read the current value, so the two must see
   * the same number for results to be matched.
   */
  public static int REQUEST_CODE_OPEN_ACTIVITY = 101;
  private static final String TAG = "CalendarReminderModule";

  //添加日历
  @UniJSMethod(uiThread = true)
  public void addToCalendar(JSONObject options, UniJSCallback callback) {
    Log.e(TAG, "addToCalendar:" + options);

    //1.解析提醒参数
    String id = options.getString("id");
    String title = options.getString("title");
    String remark = options.getString("remark");
    String startDateStr = options.getString("startDate");
    String endDateStr = options.getString("endDate");
    // fastjson's getIntValue gives 0 when the key is missing, so no reminder offset is then
    // requested.
    int preRemindMinute = options.getIntValue("preRemindMinute");
    String endTime = ""; // 结束时间
    // start and end stay 0 when startDate fails to parse, and the event is still passed on with
    // these values.
    long start = 0;
    long end = 0;
    try {
      // Parsed in the device's default time zone, so the same string gives different instants on
      // devices set to different zones.
      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      start = formatter.parse(startDateStr).getTime();
      // The event always lasts two hours (7,200,000 ms) from start; endDate does not set the
      // event's end.
      end = start + 2 * 60 * 60 * 1000;
      // endDate is used only as an until value in compact form with a numeric zone offset, for
      // example a suffix like +0800.
      SimpleDateFormat untilFormatter = new SimpleDateFormat("yyyyMMdd'T'HHmmssZ");
      Date endDate = formatter.parse(endDateStr);
      // If only endDate fails to parse, start and end are already set but endTime stays "".
      endTime = untilFormatter.format(endDate);
    } catch (ParseException e) {
      e.printStackTrace();
    }

    int repeatInterval = 0; //提醒间隔的方式

    //2.调用java代码实现功能
    UniAppHelper uniAppHelper = new UniAppHelper();
    // The context is cast to FragmentActivity because both permission helpers need its fragment
    // manager for the dialog.
    if (uniAppHelper.checkCalendarPermission((FragmentActivity) mUniSDKInstance.getContext())) {
      //授权后调用
      CalendarReminderUtil.addCalendarEventRemind(mUniSDKInstance.getContext(), id, title, remark, start, end, preRemindMinute, endTime,
        repeatInterval, new CalendarReminderUtil.OnCalendarRemindListener() {
          @Override
          public void onFailed(CalendarReminderUtil.Status status) {
            String msg = "系统错误";
            // Any status not listed below keeps the generic "系统错误" message.
            switch (status) {

              case CALENDAR_ERROR:
                msg = "日历错误";
                break;
              case EVENT_ERROR:
                msg = "日历事件错误";
                break;
              case REMIND_ERROR:
                msg = "日历提醒错误";
                break;
            }
            // Without a callback, failure is shown as a toast, while success (below) is silent.
            if (callback != null) {
              //3.设置要返回的数据
              JSONObject resultMsg = new JSONObject();
              resultMsg.put("success", false);
              resultMsg.put("msg", msg);
              //4.根据状态不同返回不同数据
              callback.invoke(resultMsg);
            } else {
              Toaster.show(msg);
            }
          }

          @Override
          public void onSuccess() {
            if (callback != null) {
              //3.设置要返回的数据
              JSONObject resultMsg = new JSONObject();
              resultMsg.put("success", true);
              //4.根据状态不同返回不同数据
              callback.invoke(resultMsg);
            }
          }
        });
    } else {
      // The request runs asynchronously; the failure below is sent at once without waiting, so
      // JavaScript must call again after the user grants access.
      uniAppHelper.requestCalendarPermission((FragmentActivity) mUniSDKInstance.getContext(), true);
      //5.设置错误返回
      if (callback != null) {
        JSONObject resultMsg = new JSONObject();
        resultMsg.put("success", false);
        resultMsg.put("msg", "未授权日历权限，请先授权");
        callback.invoke(resultMsg);
      }
    }
  }

  //查询日历
  @UniJSMethod(uiThread = false)
  public JSONObject getCalendarEventCount(JSONObject options) {
    Log.e(TAG, "getCalendarEventCount:" + options);

    //1.解析提醒参数
    options.getString("id");
    String title = options.getString("title");
    String remark = options.getString("remark");
    options.getString("startDate");
    options.getString("endDate");
    options.getIntValue("preRemindMinute");

    // Stays null without permission, so JavaScript then receives a null "code".
    List<Long> resultCode = null;
    //2.调用java代码实现功能
    UniAppHelper uniAppHelper = new UniAppHelper();
    if (uniAppHelper.checkCalendarPermission((FragmentActivity) mUniSDKInstance.getContext())) {
      //授权后调用
      resultCode = CalendarReminderUtil.queryCalendarEvent(mUniSDKInstance.getContext(), title, remark);
    }
    // Runs on every call, but it returns early when permission is already granted, so the dialog
    // appears only when access is missing.
    uniAppHelper.requestCalendarPermission((FragmentActivity) mUniSDKInstance.getContext(), true);

    //3.设置要返回的数据
    JSONObject resultMsg = new JSONObject();
    resultMsg.put("code", resultCode);

    return resultMsg;
  }

  /**
   * 跳转到原生界面
   */
  @UniJSMethod(uiThread = true)
  public void toActivity() {

    // The instanceof check prevents a ClassCastException when the module's context is not a
    // FragmentActivity.
    if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof FragmentActivity) {
      Intent intent = new Intent(mUniSDKInstance.getContext(), MainActivity.class);
      ((FragmentActivity) mUniSDKInstance.getContext()).startActivityForResult(intent, REQUEST_CODE_OPEN_ACTIVITY);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    //处理原生页面的返回结果
    if (requestCode == REQUEST_CODE_OPEN_ACTIVITY && data != null && data.hasExtra("response")) {
      Log.e(TAG, "原生页面返回：" + data.getStringExtra("response"));
      if (mUniSDKInstance != null) {
        //发送事件到 JS 端
        Map<String, Object> eventData = new HashMap<String, Object>();
        Map<String, String> detail = new HashMap<String, String>();
        detail.put("response", data.getStringExtra("response"));
        eventData.put("detail", detail);
        // JavaScript receives {detail: {response: ...}} under event "toCourseDetail" for the
        // "operatingCalendarModule" ref.
        mUniSDKInstance.fireEvent("operatingCalendarModule", "toCourseDetail", eventData);
      }
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }
}
