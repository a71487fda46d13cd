/*
 * Reacts to install, update and removal broadcasts for packages other than this app, and reports
 * each one to AppStatusService as an encrypted JSON string in the actionJson extra. A fresh
 * install or update can land within one hour of the stored click_time while from_package is 3 and
 * the name matches install_package_name. In that case the installed APK's MD5 is compared with the
 * stored value, and a mismatch may lead to an uninstall prompt. Unless that check rejects the
 * install, the app is opened in the background, its install time is stamped, VerifyService may be
 * started and LocalService's count timer starts. State shared with the rest of the program lives
 * in PrefUtil preferences.
 */
package velvilia.plat.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.File;
import java.util.Calendar;
import java.util.UUID;

import velvilia.plat.AdChannel;
import velvilia.plat.AppStatusService;
import velvilia.plat.LocalService;
import velvilia.plat.VerifyService;
import velvilia.plat.util.D;
import velvilia.plat.util.FileUtil;
import velvilia.plat.lib.LogUtil;
import velvilia.plat.util.PlatUtils;
import velvilia.plat.util.PrefUtil;

import org.json.JSONObject;

/**
 * Package broadcasts only arrive at a receiver whose filter declares the package data scheme,
 * which is why getDataString below carries the package name.
 */
public class AppStatusReceiver extends BroadcastReceiver {

	private static final String logTag = LogUtil.makeLogTag(AppStatusReceiver.class);

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		// Starts true on every broadcast and is cleared only when install_jc is 1 and the MD5
		// differs. It then keeps the verify and timer steps from running for a package the user is
		// being asked to remove.
		boolean toVerifyService = true;
		
		if(Intent.ACTION_PACKAGE_REPLACED.equals(action)){//包更新安装完成
			// The data string looks like package:com.example.game, so indexOf(':') is 7 and
			// substring(8) leaves com.example.game. Without a colon, indexOf gives -1 and the
			// whole string is kept.
			String packageName = intent.getDataString();
			if (packageName != null) {
				packageName = packageName.substring(packageName.indexOf(':') + 1);
				// Empty names and events about this app's own package are ignored.
				if(packageName != null && !"".equals(packageName) && !packageName.equals(context.getPackageName())){
					if(intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)){//如果在安装更新版本的广告，则给统计服务器发送安装的广告包名信息
						try {
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("action", Intent.ACTION_PACKAGE_REPLACED);
							jsonObject.put("packageName", packageName);
							jsonObject.put("elapsedRealtime", SystemClock.elapsedRealtime());
							// In this branch the report goes out before the MD5 check, whereas the
							// fresh-install branch sends it after the check and adds a from field.
							String actionJson = D.dd(context).encrypt(jsonObject.toString());
							Intent appStatusIntent = new Intent(context, AppStatusService.class);
							appStatusIntent.setAction("velvilia.plat.intent.action.APP.STATUS");
							appStatusIntent.putExtra("actionJson", actionJson);
							context.startService(appStatusIntent);
						} catch (Exception e) {
							LogUtil.LOGE(logTag, e.getMessage(), e);
						}
						
						//点击后一小时内安装时检查安装包
						long clickTime = PrefUtil.getLong(context, "click_time");
						// The window is click_time plus one hour. A click stored at 10:00 gives
						// 11:00, so an update at 10:59 is checked and one at 11:01 skips all
						// install handling below.
						Calendar expiration = Calendar.getInstance();
						expiration.setTimeInMillis(clickTime);
						expiration.add(Calendar.HOUR_OF_DAY, 1);
						if(System.currentTimeMillis() < expiration.getTimeInMillis()){
							// Only installs from source 3 that match the pending
							// install_package_name are checked, timed or verified; other installs
							// are just reported.
							if(PrefUtil.getInt(context, "from_package") == 3){
								String installingPackageName = PrefUtil.getString(context, "install_package_name");
								if(!TextUtils.isEmpty(installingPackageName) && packageName.equals(installingPackageName)){
									// Element 0 is the expected MD5, and element 1 is used both in
									// the check-record key and as the aid field of the track data.
									String[] md5_aid = PrefUtil.getPackageNameMD5(context, packageName);
									String sourceDir = PlatUtils.getPublicSourceDir(context, packageName);
									int install_jc = PrefUtil.getInt(context, "install_jc");
									// With no stored pair or no APK path the comparison is skipped
									// and toVerifyService stays true, so the verify and timer
									// steps still run.
									if(md5_aid != null && !TextUtils.isEmpty(sourceDir)){
										String md5 = md5_aid[0];
										String installedFileMD5 = FileUtil.getFileMD5(new File(sourceDir));
										// Read before the matching branch removes the key, so it
										// still tells whether an earlier install of this package
										// failed the check.
										boolean install_jc_check = PrefUtil.getBoolean(context, String.format("install_%s_%s_check", packageName, md5_aid[1]), true);//默认通过
										if (!md5.equals(installedFileMD5)) {
											// A mismatch leads to rejection only when install_jc
											// is 1; otherwise it is just reported below and the
											// install goes on to verification.
											LogUtil.LOGW(logTag, "md5 not equals");

											//不一致时，直接提示下载原包安装
											if(install_jc == 1){
												//记录进检查记录
												PrefUtil.putBoolean(context, String.format("install_%s_%s_check", packageName, md5_aid[1]), false);
												
												//移除原始安装的包名标记
												PrefUtil.remove(context, "install_package_name");
												
												// Since install_package_name was just removed, a
												// reinstall passes the name match only after that
												// key is stored again, and the false check record
												// lets that later install report md5equals.
												PlatUtils.showToast(context, "当前安装的非本平台原始安装包，无法得分，请卸载后重新安装！注意不要选择\"安全安装\", \"快速安装\", \"官方安装\"等可能替换原始安装包的选项。");
												
												//卸载安装的包
												Intent intentDelete = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", packageName, null));
												// NEW_TASK is needed because the uninstall screen is
												// started from a receiver context rather than an
												// activity.
												intentDelete.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												// This only opens the system uninstall prompt; the
												// user still has to confirm the removal.
												context.startActivity(intentDelete);
												
												toVerifyService = false;
											}
											
											//上传md5不一致信息给统计服务器
											try{
												JSONObject trackData = new JSONObject();
												trackData.put("packageName", packageName);
												trackData.put("aid", md5_aid[1]);
												trackData.put("filemd5", md5);
												trackData.put("installmd5", installedFileMD5);
												// Sent whatever install_jc is, with both hashes so
												// the server side can compare them.
												PlatUtils.sendTrackEvent(context, "packagename", "md5notequals", trackData);
											} catch (Exception e) {
												LogUtil.LOGE(logTag, e.getMessage(), e);
											}
										}else{
											LogUtil.LOGI(logTag, "md5 equals");
											
											//移除检查记录
											PrefUtil.remove(context, String.format("install_%s_%s_check", packageName, md5_aid[1]));
											// md5equals is sent only for a package that earlier
											// failed the check while install_jc was 1, marking
											// that the expected APK is now installed.
											if(install_jc == 1 && install_jc_check == false){//待原始安装包的md5检查成功时，先上传记录到统计服务器
												//上传md5一致的信息给统计服务器
												try{
													JSONObject trackData = new JSONObject();
													trackData.put("packageName", packageName);
													trackData.put("aid", md5_aid[1]);
													trackData.put("filemd5", md5);
													trackData.put("installmd5", installedFileMD5);
													PlatUtils.sendTrackEvent(context, "packagename", "md5equals", trackData);
												} catch (Exception e) {
													LogUtil.LOGE(logTag, e.getMessage(), e);
												}
											}
										}
									}
									
									if(toVerifyService){//原始安装包的处理逻辑完成并正常运行，则启动校验服务检查是否有效下载安装
										PlatUtils.openAppBackground(context, packageName);
										
										PrefUtil.remove(context, "install_package_name");
										// The key is the package name directly followed by
										// package_installed_time, and the value is
										// elapsedRealtime, which counts from boot and ignores
										// wall-clock changes.
										PrefUtil.putLong(context, packageName + "package_installed_time", SystemClock.elapsedRealtime());
										// A stored aid of -1 skips VerifyService, and
										// beingInstalled must also return true before a verify
										// request is sent.
										long aid = PrefUtil.getPackageNameAid(context, packageName);
										if(aid != -1){
											if(PlatUtils.beingInstalled(context, packageName, aid)){
												Intent verityServiceIntent = new Intent(context, VerifyService.class);
												verityServiceIntent.setAction("velvilia.plat.intent.action.VERIFY");
												verityServiceIntent.putExtra("aid", aid);
												verityServiceIntent.putExtra("packageName", packageName);
												verityServiceIntent.putExtra("elapsedRealtime", SystemClock.elapsedRealtime());
												//验证下载安装的任务
												context.startService(verityServiceIntent);
											}
										}
										
										// The count timer starts for every install reaching this
										// point, even without a verify request, and each start
										// carries a fresh random UUID as identityToken.
										Intent localServiceIntent = new Intent(context, LocalService.class);
										localServiceIntent.setAction("velvilia.plat.intent.action.START.COUNTTIMER");
										localServiceIntent.putExtra("packageName", packageName);
										localServiceIntent.putExtra("elapsedRealtime", SystemClock.elapsedRealtime());
										localServiceIntent.putExtra("identityToken", UUID.randomUUID().toString());
										//启动试玩计时
										context.startService(localServiceIntent);
									}
								}
							}
						}
					}
				}
			}
		}else if(Intent.ACTION_PACKAGE_ADDED.equals(action)){//包安装完成
			String packageName = intent.getDataString();
			if (packageName != null) {
				packageName = packageName.substring(packageName.indexOf(':') + 1);
				if(packageName != null && !"".equals(packageName) && !packageName.equals(context.getPackageName())){
					// Updates are excluded here because they arrive as PACKAGE_REPLACED and go
					// through the branch above.
					if(!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)){//排除掉更新安装的包
						
						//点击后一小时内安装时检查安装包
						long clickTime = PrefUtil.getLong(context, "click_time");
						Calendar expiration = Calendar.getInstance();
						expiration.setTimeInMillis(clickTime);
						expiration.add(Calendar.HOUR_OF_DAY, 1);
						// Same one-hour window and checks as the update branch; only the position
						// of the status report differs.
						if(System.currentTimeMillis() < expiration.getTimeInMillis()){
							if(PrefUtil.getInt(context, "from_package") == 3){
								String installingPackageName = PrefUtil.getString(context, "install_package_name");
								if(!TextUtils.isEmpty(installingPackageName) && packageName.equals(installingPackageName)){
									String[] md5_aid = PrefUtil.getPackageNameMD5(context, packageName);
									String sourceDir = PlatUtils.getPublicSourceDir(context, packageName);
									int install_jc = PrefUtil.getInt(context, "install_jc");
									if(md5_aid != null && !TextUtils.isEmpty(sourceDir)){
										String md5 = md5_aid[0];
										String installedFileMD5 = FileUtil.getFileMD5(new File(sourceDir));
										boolean install_jc_check = PrefUtil.getBoolean(context, String.format("install_%s_%s_check", packageName, md5_aid[1]), true);//默认通过
										if (!md5.equals(installedFileMD5)) {
											LogUtil.LOGW(logTag, "md5 not equals");

											//不一致时，直接提示下载原包安装
											if(install_jc == 1){
												//记录进检查记录
												PrefUtil.putBoolean(context, String.format("install_%s_%s_check", packageName, md5_aid[1]), false);
												
												//移除原始安装的包名标记
												PrefUtil.remove(context, "install_package_name");
												
												PlatUtils.showToast(context, "当前安装的非本平台原始安装包，无法得分，请卸载后重新安装！注意不要选择\"安全安装\", \"快速安装\", \"官方安装\"等可能替换原始安装包的选项。");
												
												//卸载安装的包
												Intent intentDelete = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", packageName, null));
												intentDelete.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												context.startActivity(intentDelete);
												
												toVerifyService = false;
											}
											
											//上传md5不一致信息给统计服务器
											try{
												JSONObject trackData = new JSONObject();
												trackData.put("packageName", packageName);
												trackData.put("aid", md5_aid[1]);
												trackData.put("filemd5", md5);
												trackData.put("installmd5", installedFileMD5);
												PlatUtils.sendTrackEvent(context, "packagename", "md5notequals", trackData);
											} catch (Exception e) {
												LogUtil.LOGE(logTag, e.getMessage(), e);
											}
										}else{
											LogUtil.LOGI(logTag, "md5 equals");
											
											//移除检查记录
											PrefUtil.remove(context, String.format("install_%s_%s_check", packageName, md5_aid[1]));
											
											if(install_jc == 1 && install_jc_check == false){//待原始安装包的md5检查成功时，先上传记录到统计服务器
												//上传md5一致的信息给统计服务器
												try{
													JSONObject trackData = new JSONObject();
													trackData.put("packageName", packageName);
													trackData.put("aid", md5_aid[1]);
													trackData.put("filemd5", md5);
													trackData.put("installmd5", installedFileMD5);
													PlatUtils.sendTrackEvent(context, "packagename", "md5equals", trackData);
												} catch (Exception e) {
													LogUtil.LOGE(logTag, e.getMessage(), e);
												}
											}
										}
									}
									
									if(toVerifyService){//原始安装包的处理逻辑完成，则启动校验服务检查是否有效下载安装
										PlatUtils.openAppBackground(context, packageName);
										
										PrefUtil.remove(context, "install_package_name");
										PrefUtil.putLong(context, packageName + "package_installed_time", SystemClock.elapsedRealtime());
										long aid = PrefUtil.getPackageNameAid(context, packageName);
										if(aid != -1){
											if(PlatUtils.beingInstalled(context, packageName, aid)){
												Intent verityServiceIntent = new Intent(context, VerifyService.class);
												verityServiceIntent.setAction("velvilia.plat.intent.action.VERIFY");
												verityServiceIntent.putExtra("aid", aid);
												verityServiceIntent.putExtra("packageName", packageName);
												verityServiceIntent.putExtra("elapsedRealtime", SystemClock.elapsedRealtime());
												//验证下载安装的任务
												context.startService(verityServiceIntent);
											}
										}
										
										Intent localServiceIntent = new Intent(context, LocalService.class);
										localServiceIntent.setAction("velvilia.plat.intent.action.START.COUNTTIMER");
										localServiceIntent.putExtra("packageName", packageName);
										localServiceIntent.putExtra("elapsedRealtime", SystemClock.elapsedRealtime());
										localServiceIntent.putExtra("identityToken", UUID.randomUUID().toString());
										//启动试玩计时
										context.startService(localServiceIntent);
									}
								}
							}
						}
						
						// Runs after the check for every fresh install of another package,
						// including rejected ones and those outside the click window, and also
						// records AdChannel.getFrom as from.
						try {
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("action", Intent.ACTION_PACKAGE_ADDED);
							jsonObject.put("packageName", packageName);
							jsonObject.put("elapsedRealtime", SystemClock.elapsedRealtime());
							jsonObject.put("from", AdChannel.getFrom(context));
							String actionJson = D.dd(context).encrypt(jsonObject.toString());
							Intent appStatusIntent = new Intent(context, AppStatusService.class);
							appStatusIntent.setAction("velvilia.plat.intent.action.APP.STATUS");
							appStatusIntent.putExtra("actionJson", actionJson);
							context.startService(appStatusIntent);
						} catch (Exception e) {
							LogUtil.LOGE(logTag, e.getMessage(), e);
						}
					}
				}
			}
		}else if(Intent.ACTION_PACKAGE_REMOVED.equals(action)){//应用卸载
			String packageName = intent.getDataString();
			if (packageName != null) {
				packageName = packageName.substring(packageName.indexOf(':') + 1);
				if(packageName != null && !"".equals(packageName) && !packageName.equals(context.getPackageName())){
					// Removals that are part of an update carry EXTRA_REPLACING true and are
					// skipped, so only real uninstalls are reported, and no preferences are
					// touched here.
					if(!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)){
						try {
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("action", Intent.ACTION_PACKAGE_REMOVED);
							jsonObject.put("packageName", packageName);
							jsonObject.put("elapsedRealtime", SystemClock.elapsedRealtime());
							String actionJson = D.dd(context).encrypt(jsonObject.toString());
							Intent appStatusIntent = new Intent(context, AppStatusService.class);
							appStatusIntent.setAction("velvilia.plat.intent.action.APP.STATUS");
							appStatusIntent.putExtra("actionJson", actionJson);
							context.startService(appStatusIntent);
						} catch (Exception e) {
							LogUtil.LOGE(logTag, e.getMessage(), e);
						}
					}
				}
			}
		}
	}
}
