/*
 * Sets up and manages the VPN side of NetBlockerService. It configures a VpnService.Builder and
 * establishes the tun interface, and it builds the foreground and disconnect-warning notifications
 * from the service's state. It schedules and cancels the daily block alarms and the resume alarm
 * through AlarmManager, switches Wi-Fi for midnight blocking, expires TCP client connections, and
 * writes hand-built FIN/RST/ACK replies to the tun stream. establishVpn fills the static bridge
 * and local address fields that isLocalAddress reads. Alarm state is kept both in instance fields
 * and in the common_settings preferences, and checkTimers re-arms alarms from those fields.
 */
package jp.co.galsalia.PackeSave.Service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import jp.co.galsalia.PackeSave.Activity.MainActivity;
import jp.co.galsalia.PackeSave.PassList;
import jp.co.galsalia.PackeSave.R;
import app.daldelin.DebugLog;
import app.net.PacketBuilder;
import app.net.SelectorThread;

import androidx.core.app.NotificationCompat;

/**
  * VPNセッションの管理を行う
	*
	* <p>NetBlockerServiceからVPNセッションの構築、通知、アラームタイマー、
	*  FIN/RSTパケットの送信を受け持つ
	*/

public class VpnSessionManager {
	/** NetBlockerServiceのインスタンス */
	public final NetBlockerService service;

	/** VPNセッション構築失敗例外 */
	public static class VpnSetupException extends IllegalArgumentException { }

	/** VPNのブリッジアドレス */
	public static String vpnAddress = "10.254.0.1";
	/** VPNのブリッジアドレスバイトイメージ */
	public static byte[] vpnAddressBytes = new byte[4];
	/** 実際のローカルアドレスバイトイメージ */
	public static byte[] localAddressBytes = new byte[4];
	/** マルチキャストルートの追加失敗フラグ */
	public static boolean multicastRouteFailed = false;

	/** パケットバッファ */
	public final ByteBuffer packetBuffer;
  /** 送信用TCPオプション */
  public final TcpSegment.TcpOptions replyOptions;

	/**
	 * Set to the builder passed to establishVpn, so it stays null until the first session is
	 * built.
	 */
	public VpnService.Builder builder = null;

	/**
	 * True between startForegroundNotification and stopForegroundNotification.
	 */
	public boolean foregroundShown;
	/**
	 * Set when the warning notification with id 10001 is posted and cleared by
	 * cancelVpnNotification, so showVpnNotification posts it at most once until then.
	 */
	public boolean vpnNotificationShown;
	/**
	 * Trigger time in epoch milliseconds of the daily alarm with request code 1, or 0 when no
	 * alarm is set; the caller stores the value that scheduleDailyAlarm returns.
	 */
	public long dailyAlarmTime1 = 0;
	/**
	 * Time of day in HHMM form that checkTimers passes back to scheduleDailyAlarm when it re-arms
	 * alarm 1.
	 */
	public int dailyAlarmHour1 = 0;
	public long dailyAlarmTime2 = 0;
	public int dailyAlarmHour2 = 0;
	/**
	 * Trigger time in epoch milliseconds of the resume alarm, or 0 when cancelled; resumeSeconds
	 * keeps the delay it was scheduled with.
	 */
	public long resumeTime = 0;
	public int resumeSeconds = 0;

	/**
	 * コンストラクタ
	 * @param service		サービスのインスタンス
	 */
	public VpnSessionManager(NetBlockerService service) {
		this.service = service;
    // 80 bytes holds the largest reply sendFinPacket builds: a 20 byte IP header plus a TCP header
    // of at most 60 bytes.
    this.packetBuffer = ByteBuffer.allocateDirect(80);
    TcpSegment segment = new TcpSegment(false);
    // One reusable options object; sendFinPacket resets it and writes it into each non-RST reply.
    this.replyOptions = segment.new TcpOptions();
		this.foregroundShown = false;
		this.vpnNotificationShown = false;
	}

	/**
	 * Returns the consent intent from VpnService.prepare, which is null once consent is already
	 * given. On a NullPointerException it waits 500 ms and tries again, up to 10 tries (about 5
	 * seconds of waiting). If every try fails it also returns null, so a null result does not
	 * prove that consent was given.
	 */
	public static Intent prepareVpnIntent(Context context) {
		Intent vpnIntent = null;
		for (int i=0; i<10; i++) {
			try {
				vpnIntent = VpnService.prepare(context);
				break;
			} catch (NullPointerException ex) {
				DebugLog.log(true, context, "onServiceConnected,prepare exception.");
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					;
				}
			}
		}
		return vpnIntent;
	}

	/**
	 * The persisted started flag takes precedence; only when it is false does the screen-off
	 * preference decide, with a default of false.
	 */
	public static boolean shouldStartOnScreenOff(Context context) {
		if (isServiceStarted(context)) {
			return true;
		}
		SharedPreferences sharedPreferences = context.getSharedPreferences("common_settings", Context.MODE_PRIVATE);
		boolean startOnScreenOff = sharedPreferences.getBoolean("_start_packesave_at_screen_off", false);
		return startOnScreenOff;
	}

	/**
	 * Matches the destination against the tun bridge address and the device's real IPv4 address;
	 * establishVpn sets both, so the check only reflects the latest session.
	 */
	public static boolean isLocalAddress(byte[] dstAddr) {
	 	if (Arrays.equals(dstAddr, vpnAddressBytes)) {
			return true;
		}
		if (Arrays.equals(dstAddr, localAddressBytes)) {
			return true;
		}
		return false;
	}

	/**
	 * Reads the persisted flag that setServiceStarted writes; it defaults to false when it was
	 * never written.
	 */
	public static boolean isServiceStarted(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("common_settings", Context.MODE_PRIVATE);
		return sharedPreferences.getBoolean("START_SERVICE", false);
	}

	public static void setServiceStarted(Context context, boolean b) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("common_settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("START_SERVICE", b);
		// apply() writes asynchronously, so a read right after this call sees the new value in
		// this process, but the file may not be on disk yet.
		editor.apply();
	}

	/**
	 *  通知領域の表示通知の構築
	 * @param start			falseの場合ティッカーテキストを設定する
	 * @param isQuiet		色設定フラグ
	 * @param isWarning	警告表示フラグ
	 */
	@SuppressLint({"ObsoleteSdkInt", "UnspecifiedImmutableFlag"})
	public final Notification buildNotification(boolean start, boolean isQuiet, boolean isWarning) {
		Notification notify = null;

		// The channel is created on every call; creating a channel that already exists does not
		// replace it, so the low importance set here only takes effect on the first creation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel channel = new NotificationChannel("channel1",
					service.getString(R.string.notification_ch1),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			if (notificationManager != null) {
				notificationManager.createNotificationChannel(channel);
			}
		}
		NotificationCompat.Builder nb = new NotificationCompat.Builder(service, "channel1");
		nb.setContentTitle(service.getText(R.string.app_name));
		if (!start) {
			CharSequence text = service.getText(R.string.app_name_long);
			nb.setTicker(text);
		}
		// Both branches use the same icon and color; isQuiet only adds the low priority.
		if (isQuiet) {
			nb.setSmallIcon(R.mipmap.notifyicon);
			nb.setPriority(NotificationCompat.PRIORITY_LOW);
			nb.setColor(0x803EBC47);
		} else {
			nb.setSmallIcon(R.mipmap.notifyicon);
			nb.setColor(0x803EBC47);
		}

		Intent notifyIntent = new Intent(service, MainActivity.class);
		PendingIntent contentIntent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// From API 23 the PendingIntent is immutable; request code 0 means each notification
			// shares the same PendingIntent for MainActivity.
			contentIntent = PendingIntent.getActivity(service, 0, notifyIntent, PendingIntent.FLAG_IMMUTABLE);
		} else {
			contentIntent = PendingIntent.getActivity(service, 0, notifyIntent, 0);
		}
		nb.setContentIntent(contentIntent);

		long now = System.currentTimeMillis();
		nb.setWhen(now);

		// A warning shows the fixed warning text in both the collapsed and the expanded
		// BigTextStyle view and plays the default sound; the status text below is not used.
		if (isWarning) {
			nb.setDefaults(Notification.DEFAULT_SOUND);
			String content = service.getString(R.string.vpn_warning_notify_text);
			nb.setContentText(content);

			// ExpandedView
			NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(nb);
			bigTextStyle.bigText(content);
			bigTextStyle.setBigContentTitle(service.getText(R.string.app_name));
			nb.setDefaults(Notification.DEFAULT_SOUND);
			notify = bigTextStyle.build();
		} else {
			nb.setDefaults(0);
			int statusLine = R.string.status_running_wifi_unlimited;
			// serviceState picks the status line. State 2 shows midnight blocking, or Wi-Fi, or
			// mobile with the screen on or off. State 3 changes the line only on mobile data, so
			// on Wi-Fi it keeps the unlimited Wi-Fi default. States 10, 998 and 999 map to
			// suspended, VPN error and not prepared, and any other value means stopped.
			switch (NetBlockerService.serviceState) {
				case 2:
					if (service.isMidnightBlocking()) {
						statusLine = R.string.status_running_midnight;
					} else {
						if (service.screenOff) {
							if ((service.onWifi == false)) {
								statusLine = R.string.status_running_3g_screen_off;
							} else {
								statusLine = R.string.status_running_wifi;
							}
						} else {
							if (service.onWifi == false) {
								statusLine = R.string.status_running_3g_screen_on;
							} else {
								statusLine = R.string.status_running_wifi;
							}
						}
					}
					break;
		  	case 3:
					if (service.screenOff) {
						if ((service.onWifi == false)) {
							statusLine = R.string.status_running_3g_screen_off;
						}
					} else {
						if (service.onWifi == false) {
							statusLine = R.string.status_running_3g_screen_on_unlimited;
						}
					}
					break;
		  	case 10:
					statusLine = R.string.status_suspending;
					break;
				case 998:
					statusLine = R.string.status_vpn_error;
					break;
				case 999:
					statusLine = R.string.status_not_prepared;
					break;
				default:
					statusLine = R.string.status_stopped;
					break;
			}
			String notifyLine = "";
			// Only these three running lines can get the filter note. It goes in before the first
			// newline: for a status text "Running\nWi-Fi", the result is "Running" + filter text +
			// "\nWi-Fi". A text that has no newline, or starts with one, is shown unchanged.
			if (statusLine == R.string.status_running_wifi || statusLine == R.string.status_running_3g_screen_off || statusLine == R.string.status_running_3g_screen_on) {
				notifyLine = service.getString(statusLine);
				int ix = notifyLine.indexOf('\n');
				if (ix > 0) {
					if (service.appFilter != null && service.appFilter.hasNonStandardPattern()) {
						String filteringText = service.getString(R.string.filter_apply_text);
						notifyLine = notifyLine.substring(0, ix) + filteringText + notifyLine.substring(ix);
					} else {
						notifyLine = service.getString(statusLine);
					}
				}
			} else {
				notifyLine = service.getString(statusLine);
			}
			nb.setContentText(notifyLine);
			notify = nb.build();
		}
		return notify;
	}

	/**
	 *  日次ブロックタイマーのキャンセル
	 */
	public void cancelDailyAlarms() {
		// Request codes 1 and 2 and the ALARM extra match those used by scheduleDailyAlarm, so
		// both daily alarms are found.
		AlarmManager alarmManager = (AlarmManager)service.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent();
		intent.putExtra("ALARM", 1);
		PendingIntent senderOff = NetBlockerService.getPendingIntent(service.getApplicationContext(), 1, intent, PendingIntent.FLAG_NO_CREATE);
		if (senderOff != null) {
			senderOff.cancel();
			if (alarmManager != null) {
				alarmManager.cancel(senderOff);
			}
		}
		// FLAG_UPDATE_CURRENT yields an intent even when none exists, so the alarm is cancelled
		// either way.
		senderOff = NetBlockerService.getPendingIntent(service.getApplicationContext(), 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		if (alarmManager != null) {
			alarmManager.cancel(senderOff);
		}

		Intent intent2 = new Intent();
		intent2.putExtra("ALARM", 2);
		PendingIntent senderOff2 = NetBlockerService.getPendingIntent(service.getApplicationContext(), 2, intent2, PendingIntent.FLAG_NO_CREATE);
		if (senderOff2 != null) {
			senderOff2.cancel();
			if (alarmManager != null) {
				alarmManager.cancel(senderOff2);
			}
		}
		// Same two-step cancel for the second daily alarm as for the first.
		senderOff2 = NetBlockerService.getPendingIntent(service.getApplicationContext(), 2, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
		if (alarmManager != null) {
			alarmManager.cancel(senderOff2);
		}
		// Zeroing the times keeps checkTimers from re-arming the daily alarms.
		dailyAlarmTime1 = 0;
		dailyAlarmTime2 = 0;
		dailyAlarmHour1 = 0;
		dailyAlarmHour2 = 0;
	}

	/**
	 *  再開タイマーのキャンセル
	 */
	public void cancelResumeAlarm() {
		// Removes the persisted resume time that scheduleResumeAlarm writes, before cancelling the
		// alarm itself.
		SharedPreferences sharedPreferences = service.getApplicationContext().getSharedPreferences("common_settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.remove("_resume_time");
		editor.apply();
		AlarmManager alarmManager = (AlarmManager)service.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent();
		intent.putExtra("ALARM", 100);
		// Request code 100 matches scheduleResumeAlarm.
		PendingIntent senderOff = NetBlockerService.getPendingIntent(service.getApplicationContext(), 100, intent, PendingIntent.FLAG_NO_CREATE);
		if (senderOff != null) {
			senderOff.cancel();
			if (alarmManager != null) {
				alarmManager.cancel(senderOff);
			}
		}
		senderOff = NetBlockerService.getPendingIntent(service.getApplicationContext(), 100, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		if (alarmManager != null) {
			alarmManager.cancel(senderOff);
		}
		// Zeroing resumeTime stops checkTimers from re-arming the resume alarm.
		resumeTime = 0;
		resumeSeconds = 0;
	}

	/**
	 * VPNセッションの構築
	 * <p>指定したパッケージリストをVPNセッションに関連付けて構築する
	 * <p>allowedListが空でない場合はallowedListのみが適用され、disallowedListは無視される
	 */
	public synchronized ParcelFileDescriptor establishVpn(VpnService.Builder builder,
			ArrayList<NetBlockerService.AppEntry> disallowedList,
			ArrayList<NetBlockerService.AppEntry> allowedList) {
		this.builder = builder;
		builder.setMtu(1500);
		boolean hasAllowed = false;

		// The bridge address must differ from the actual local address
		String[] localAddress = getLocalIpAddress();
		if (localAddress != null) {
			if (localAddress[0].equals("10.254.0.1")) {
				vpnAddress = "10.254.254.1";
			} else {
				vpnAddress = "10.254.0.1";
			}
			localAddressBytes = PassList.parseIp(localAddress[0]);
		} else {
			DebugLog.log(true, this, "local ip address not found");
			vpnAddress = "10.254.0.1";
			localAddressBytes = PassList.parseIp("127.0.0.1");
		}

		// We use the following non-routable address as a dummy address for the tun
		//
		// - IP:	10.254.0.1 or 10.254.254.1	(RFC1918 Private Address)
		// - Mask:	255.255.255.255		Network number, Host number forms 32bit
		// - No DNS servers
		this.builder.addAddress(vpnAddress, 32);
		vpnAddressBytes = PassList.parseIp(vpnAddress);

		try {
			this.builder.addRoute("0.0.0.0", 2)
			 .addRoute("64.0.0.0", 3)
			 .addRoute("96.0.0.0", 4)
			 .addRoute("112.0.0.0", 5)
			 .addRoute("120.0.0.0", 6)
			 .addRoute("124.0.0.0", 7)
			 .addRoute("126.0.0.0", 8)
			 .addRoute("128.0.0.0", 2)
			 .addRoute("192.0.0.0", 9)
			 .addRoute("192.128.0.0", 11)
			 .addRoute("192.160.0.0", 13)
			 .addRoute("192.168.0.0", 19)
			 .addRoute("192.168.32.0", 21)
			 .addRoute("192.168.40.0", 23)
			 .addRoute("192.168.44.0", 22)
			 .addRoute("192.168.48.0", 20)
			 .addRoute("192.168.64.0", 18)
			 .addRoute("192.168.128.0", 17)
			 .addRoute("192.169.0.0", 16)
			 .addRoute("192.170.0.0", 15)
			 .addRoute("192.172.0.0", 14)
			 .addRoute("192.176.0.0", 12)
			 .addRoute("192.192.0.0", 10)
			 .addRoute("193.0.0.0", 8)
			 .addRoute("194.0.0.0", 7)
			 .addRoute("196.0.0.0", 6)
			 .addRoute("200.0.0.0", 5)
			 .addRoute("208.0.0.0", 4);
			// The static flag outlives this call, so once the multicast route has failed it is not
			// tried again in later sessions while the process lives.
			if (multicastRouteFailed == false) {
				try {
					this.builder.addRoute("224.0.0.0", 4);
				} catch (Throwable e) {
					DebugLog.log(true, this, "add route failed (2)." + e);
					multicastRouteFailed = true;
				}
			}
			try {
				this.builder.addRoute("240.0.0.0", 4);
			} catch (Throwable e) {
				DebugLog.log(true, this, "add route failed (3)." + e);
			}
		} catch (IllegalArgumentException ex) {
			DebugLog.log(true, this, "add route failed." + ex);
			try {
				this.builder.addRoute("0.0.0.0", 1);
				this.builder.addRoute("128.0.0.0", 1);
			} catch (IllegalArgumentException ex2) {
				DebugLog.log(true, this, "addroute 128.0.0.0 failed.");
				DebugLog.log(true, this, "can't establish session");
				return null;
			}
		}

		{
			// list of allowed packages
			if (allowedList != null && allowedList.isEmpty() == false) {
				hasAllowed = true;
				String[] packageList = new String[allowedList.size()];
				int index = 0;
				for (NetBlockerService.AppEntry entry: allowedList) {
					packageList[index++] = entry.packageName;
				}
				if (this.builder != null) {
					for (String packageName: packageList) {
						try {
							this.builder.addAllowedApplication(packageName);
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
					}
				}
			}
			if (disallowedList != null) {
				// list of disallowed packages
				if (hasAllowed == false) {
					String[] packageList = new String[disallowedList.size()];
					int index = 0;
					for (NetBlockerService.AppEntry entry : disallowedList) {
						packageList[index++] = entry.packageName;
					}
					if (this.builder != null) {
						for (String packageName : packageList) {
							try {
								this.builder.addDisallowedApplication(packageName);
							} catch (PackageManager.NameNotFoundException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}

		// Lets apps bypass the VPN while tethering is active, as the service's tetheringActive
		// flag reports.
		if (service.tetheringActive == true && this.builder != null) {
			this.builder.allowBypass();
		}
		// From API 29 the VPN network is marked as not metered.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			this.builder.setMetered(false);
		}

		// create a new tun interface
		ParcelFileDescriptor pfdLocal = null;
		// An IllegalStateException returns null, just like a null from establish(); any other
		// exception becomes a VpnSetupException, so callers must handle both outcomes.
		try {
			pfdLocal = this.builder.setSession("GalsaLia NetBlockerService").establish();
		} catch (IllegalStateException ex) {
			DebugLog.log(true, this, "IllegalStateException");
			pfdLocal = null;
		} catch (IllegalArgumentException ex) {
			DebugLog.log(true, this, "IllegalArgumentException");
			throw new VpnSetupException();
		} catch (SecurityException ex) {
			DebugLog.log(true, this, "SecurityException");
			throw new VpnSetupException();
		} catch (Exception ex) {
			DebugLog.log(true, this, "Exception");
			throw new VpnSetupException();
		}
		if (pfdLocal == null) {
			DebugLog.log(true, this, "can't establish session");
			return null;
		}
		return pfdLocal;
	}

	/**
	 * TCPクライアントコネクションクリーンアップ
	 * @param connections		TCPクライアントコネクションテーブル
	 * @param selector			Nioソケットセレクター
	 * <p>期限を過ぎたコネクションをクローズし、セレクターとテーブルから削除する
	 * <br>nullのエントリはテーブルから削除する
	 */
	public void cleanupConnections(
		HashMap<Integer, TcpClientConnection> connections, SelectorThread selector) {
		// Removal goes through the iterator so the map can shrink while it is being walked without
		// a ConcurrentModificationException.
		for (Iterator<Integer> iter = connections.keySet().iterator(); iter.hasNext(); ) {
			Integer key = iter.next();
			TcpClientConnection conn = connections.get(key);
			if (conn != null) {
				// Only connections past their deadline are closed. A busy connection whose
				// closePhase is 0 or above is shut down at once; every other expired connection
				// goes through closeStep. Either way it is unregistered from the selector and
				// dropped from the table.
				if ((System.currentTimeMillis() > conn.deadline)) {
					boolean isCommunicating = (conn.reading || conn.writing);
					if (isCommunicating) {
						boolean closeForced;
						if (conn.closePhase < 0) {
							closeForced = false;
						} else {
							closeForced = true;
						}
						if (closeForced == true) {
							conn.shutdown();
						} else {
							conn.closeStep(false, false, false);
						}
					} else {
						conn.closeStep(false, false, false);
					}
					selector.unregister(conn);
					iter.remove();
				}
			} else {
				// Keys that map to null are removed.
				iter.remove();
			}
		}
	}

  /**
   * ローカルIPアドレスの取得
   * @return	最初に見つかったIPv4アドレスとプレフィックス長をStringの配列で返す
   */
  public final String[] getLocalIpAddress() {
    // Returns null when no interface has a usable address or when enumeration throws a
    // SocketException.
    String[] localAddress = null;
    try {
      for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
        NetworkInterface intf = en.nextElement();
        for (InterfaceAddress interfaceAddress : intf.getInterfaceAddresses()) {
          InetAddress address = interfaceAddress.getAddress();
          if (address != null) {
            String sAddress = address.getHostAddress();
            if (sAddress != null) {
              if (!"127.0.0.1".equals(sAddress) && !"0.0.0.0".equals(sAddress) && !sAddress.contains("%") && !sAddress.contains(":")) {
                localAddress = new String[2];
                localAddress[0] = sAddress;
                String value = Integer.toString(interfaceAddress.getNetworkPrefixLength());
                localAddress[1] = value;
                return localAddress;
              }
            }
          }
        }
      }
    } catch (SocketException ex) {
      DebugLog.log(true, null, "getIPAddress error e="+ ex);
    }
    return localAddress;
  }

	/**
	 * フォアグランド状態の解除
	 */
	public void stopForegroundNotification() {
		// Removes the foreground notification and also cancels id 10000 directly, the id
		// startForegroundNotification uses.
		service.stopForeground(true);
		NotificationManager notificationManager = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) {
			notificationManager.cancel(10000);
		}
		foregroundShown = false;
	}

	/**
	 * VPN切断警告通知のクリア
	 */
	public void cancelVpnNotification() {
		NotificationManager notificationManager = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) {
			// 10001 is the id showVpnNotification posts under.
			notificationManager.cancel(10001);
		}
		vpnNotificationShown = false;
	}

	/**
	 * タイマースケジュールのチェックと設定
	 */
	public void checkTimers() {
		// Meant to run periodically: it re-arms alarms whose stored times no longer fit the
		// current clock.
		long currentTime = System.currentTimeMillis();
		if (resumeTime > 0) {
			if (resumeSeconds > 0) {
				// Example: with resumeSeconds 600 and resumeTime 900 s ahead of now, 900000 >
				// 600000, so the alarm is set again for 600 s from now. A resume time that has
				// already passed is left as it is.
				if (resumeTime - currentTime > resumeSeconds*1000L) {
					scheduleResumeAlarm(resumeSeconds);
				}
			}
		}
		if (dailyAlarmTime1 > 0 && dailyAlarmTime2 > 0) {
			// If either daily time is more than 24 hours away from now, in the past or the future,
			// both alarms are set again from their stored HHMM values.
			if (Math.abs(currentTime - dailyAlarmTime1) > 24 * 60 * 60 * 1000 || Math.abs(currentTime - dailyAlarmTime2) > 24 * 60 * 60 * 1000) {
				dailyAlarmTime1 = scheduleDailyAlarm(1, dailyAlarmHour1);
				dailyAlarmTime2 = scheduleDailyAlarm(2, dailyAlarmHour2);
			}
		}
	}

	/**
	 * FIN/RST送信(応答)
	 * @param isAck		ACKフラグ
	 * @param isRst	RSTフラグ
	 * @param isFin	FINフラグ
	 * @param ip		IPパケットオブジェクト
	 * @param tcp		TCPパケットオブジェクト
	 * @param out		クライアントへのTCPパケット送信先チャンネル
	 * <p>送信元と宛先を入れ替え、指定されたフラグを設定したTCPパケットを送信する
	 */
	public synchronized void sendFinPacket(boolean isAck, boolean isRst, boolean isFin, PacketBuilder ip, TcpSegment tcp, FileOutputStream out) {
		// Builds the reply from copies of the incoming IP and TCP headers, with the addresses and
		// ports swapped. The checksum field at TCP offset 18 is zeroed before it is computed
		// again.
		PacketBuilder replyIp = new PacketBuilder(ip);
		TcpSegment replyTcp = new TcpSegment(tcp);
		byte[] srcAddr = replyIp.getSourceAddress().clone();
		replyIp.setSourceAddress(replyIp.getDestAddress().clone());
		replyIp.setDestAddress(srcAddr);
		packetBuffer.clear();
		{
			int srcPort = replyTcp.getSourcePort();
			int dstPort = replyTcp.getDestinationPort();
			replyTcp.header.putShort(0, (short) (dstPort & 0xffff));
			replyTcp.header.putShort(2, (short) (srcPort & 0xffff));

			// Reset checksum of the TCP header.
			replyTcp.header.putShort(18, (short) 0);
		}
		// Invert sequence number and ACK number.
		long seqNum = replyTcp.getAckNumber();
		if (isAck) {
			replyTcp.setAckNumber(replyTcp.getSequenceNumber() + 1);
		} else if (isRst) {
			// RSTの場合ACK番号は変更しない
		} else {
			replyTcp.setAckNumber(replyTcp.getSequenceNumber());
		}
		replyTcp.setSequenceNumber(seqNum);
		// reset options
		TcpSegment.TcpOptions options = replyTcp.getOptions();
		replyTcp.reset();
		// A non-RST reply gets the reset shared options only if the incoming segment carried
		// options; an RST is sent without options.
		if (isRst == false &&
				options != null) {
			options.getTimestamp();
			replyOptions.reset();
			replyTcp.writeOptions(replyOptions);
		}

		if (isRst) {
			replyTcp.setWindowSize(0);
		}
		// Reset all flags.
		replyTcp.clearFlags();
		// Set flags.
		if (isRst) {
			// Bit values follow the TCP flags field: 4 is RST, 1 is FIN and 16 is ACK.
			replyTcp.setFlag((short) 4, true);
		}
		if (isFin) {
			replyTcp.setFlag((short) 1, true);
		}
		if (isAck) {
			replyTcp.setFlag((short) 16, true);
		}

		// TCP header length plus the 20 byte IP header
		int packetLen = replyTcp.getHeaderLength() + 20;
		// The IP total length, id and header checksum are set before the header bytes are copied
		// into the buffer.
		replyIp.setTotalLength(packetLen);
		replyIp.incrementId();
		replyIp.updateChecksum();

		synchronized (packetBuffer) {
			packetBuffer.put(replyIp.getHeaderBytes());
			// The TCP checksum is computed from replyIp, so it must follow the address swap and the
			// length update.
			replyTcp.computeChecksum(replyIp, null, 0, 0);
			ByteBuffer tcpHeader = replyTcp.header.asReadOnlyBuffer();
			packetBuffer.put(tcpHeader);
			// The limit is set to packetLen and the position to 0, so exactly one IP+TCP packet is
			// written to the tun stream. A write error is only logged.
			packetBuffer.limit(packetLen);
			packetBuffer.position(0);
			try {
				out.getChannel().write(packetBuffer);
				out.flush();
			} catch (IOException ex) {
				DebugLog.log(true, this, "send fin error e="+ ex);
			}
			packetBuffer.clear();
		}
	}

	/**
	 * Wi-Fi状態の更新
	 * @param state		サービスの状態
	 * @param isResume		Wi-Fi復旧フラグ
	 */
	public void updateWifiState(int state, boolean isResume) {
		// midnightWifiSw is always false here, so the "off" branch below only ever turns Wi-Fi
		// off, and it stores true because Wi-Fi was on before.
		boolean isMidnightBlocking = service.isMidnightBlocking();
		// result is false only for state 2 with isResume while midnight blocking is active; that
		// path turns Wi-Fi off, every other call restores the saved state.
		boolean result = isResume && state == 2 && isMidnightBlocking ? false: true;
		boolean midnightWifiSw = false;
		SharedPreferences sharedPreferences = service.getApplicationContext().getSharedPreferences("common_settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		WifiManager wifiManager = (WifiManager)service.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (result) {
			// Restores the saved Wi-Fi state only once: the key is removed before Wi-Fi is
			// switched, and WifiManager being null counts as Wi-Fi off.
			if (sharedPreferences.contains("_saved_wifi_sw")) {
				boolean currentWifiSw;
				if (wifiManager != null) {
					currentWifiSw = wifiManager.isWifiEnabled();
				} else {
					currentWifiSw = false;
				}
				boolean storedWifiSw = sharedPreferences.getBoolean("_saved_wifi_sw", false);
				editor.remove("_saved_wifi_sw");
				editor.apply();
				if (currentWifiSw != storedWifiSw) {
					if (wifiManager != null) {
						wifiManager.setWifiEnabled(storedWifiSw);
					}
				}
			}
		} else {
			// Saves the state only when none is saved yet, so repeated midnight calls do not
			// overwrite it; if Wi-Fi is already off, nothing is saved or changed.
			if (sharedPreferences.contains("_saved_wifi_sw") == false) {
				boolean currentWifiSw;
				if (wifiManager != null) {
					currentWifiSw = wifiManager.isWifiEnabled();
				} else {
					currentWifiSw = false;
				}
				if (currentWifiSw != midnightWifiSw) {
					editor.putBoolean("_saved_wifi_sw", true);
					editor.apply();
					if (wifiManager != null) {
						wifiManager.setWifiEnabled(midnightWifiSw);
					}
				}
			}
		}
	}

	/**
	 *  日次ブロックアラームタイマーの設定
	 * @param no				アラームＩＤ
	 * @param newOffHour	アラーム時刻(HHMM形式)
	 * @return	設定されたタイマーの設定時刻をミリ秒単位（UNIX基準）で返す
	*/
	public final long scheduleDailyAlarm(int no, int newOffHour) {
		Intent intent = new Intent();
		intent.putExtra("ALARM", no);
		PendingIntent senderOff = NetBlockerService.getPendingIntent(service.getApplicationContext(), no, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Calendar calendar = Calendar.getInstance();
		long offTime;
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.setTimeZone(TimeZone.getDefault());
		Calendar now = (Calendar)calendar.clone();
		// newOffHour is HHMM: 2330 gives hour 23, minute 30. If now is already past today's time,
		// for example at 23:45, the alarm moves to 23:30 the next day.
		calendar.set(Calendar.HOUR_OF_DAY, newOffHour / 100);
		calendar.set(Calendar.MINUTE, newOffHour % 100);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		if (now.after(calendar)) {
			calendar.add(Calendar.DATE, 1);
		}
		AlarmManager alarmManager = (AlarmManager)service.getSystemService(Context.ALARM_SERVICE);
		if (alarmManager != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Exact RTC alarm, which does not wake the device. From API 23 it may also fire in
				// Doze idle mode.
				alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC, calendar.getTimeInMillis(), senderOff);
			} else {
				alarmManager.setExact(AlarmManager.RTC, calendar.getTimeInMillis(), senderOff);
			}
		}
		// The computed time is returned even when AlarmManager is unavailable and no alarm was
		// set.
		offTime = calendar.getTimeInMillis();
		return offTime;
	}

	/**
	 * Wifi復旧アラームタイマーの設定
	 * @param seconds		アラーム発火までの時間(秒)
	 * <p>seconds 秒をシステムタイムに加算した発火時刻でタイマーの設定を行う
	 * <br>またSharedPreferencesに再開時刻を保存する
	 */
	public void scheduleResumeAlarm(int seconds) {
		AlarmManager alarmManager = (AlarmManager)service.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent();
		intent.putExtra("ALARM", 100);
		// Any existing resume alarm (request code 100) is cancelled first, so only one resume
		// alarm is pending at a time.
		PendingIntent senderOff = NetBlockerService.getPendingIntent(service.getApplicationContext(), 100, intent, PendingIntent.FLAG_NO_CREATE);
		if (senderOff != null) {
			senderOff.cancel();
			if (alarmManager != null) {
				alarmManager.cancel(senderOff);
			}
		}
		senderOff = NetBlockerService.getPendingIntent(service.getApplicationContext(), 100, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.setTimeZone(TimeZone.getDefault());

		calendar.add(Calendar.SECOND, seconds);

		if (alarmManager != null) {
			alarmManager.cancel(senderOff);
			// set() on RTC is inexact on newer API levels, so the resume may fire later than the
			// stored time.
			alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), senderOff);
		}
		SharedPreferences sharedPreferences = service.getApplicationContext().getSharedPreferences("common_settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// The persisted time and the fields are both updated; cancelResumeAlarm clears both, and
		// checkTimers reads the fields.
		editor.putLong("_resume_time", calendar.getTimeInMillis());
		editor.apply();
		resumeTime = calendar.getTimeInMillis();
		resumeSeconds = seconds;
	}

	/**
	 * フォアグランド通知の表示
	 * <p>buildNotification()で構築した通知でフォアグランド状態にする
	 */
	public void startForegroundNotification() {
		// start=false, so the ticker text is set; 10000 is the id stopForegroundNotification
		// cancels.
		Notification message = buildNotification(false, false, false);
		service.startForeground(10000, message);
		foregroundShown = true;
	}

	/**
	 * VPN切断警告の通知
	 * <p>設定で有効な場合のみ、まだ表示していなければ警告通知を表示する
	 */
	public void showVpnNotification() {
		// Returns early when the warning is already showing or the _vpn_disconnect_notification
		// setting is off (it defaults to off).
		if (vpnNotificationShown) return;
		SharedPreferences sharedPreferences = service.getSharedPreferences("common_settings", Context.MODE_PRIVATE);
		boolean result = sharedPreferences.getBoolean("_vpn_disconnect_notification", false);
		if (result == false) return;
		vpnNotificationShown = true;
		NotificationManager notificationManager = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notify = buildNotification(false, false, true);
		if (notificationManager != null) {
			notificationManager.notify(10001, notify);
		}
	}
}
