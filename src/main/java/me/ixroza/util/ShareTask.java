/*
 * Holds one task's data: id, name, category, icon, url, four reward counters, valid and done
 * flags, list order, content, and four groups of title, description, picture and url fields named
 * sina, qzone, weixin and circle. An instance is filled from a JSON object by fromJson, either
 * through the JSON constructor or on an existing object. It moves between Android components as a
 * Parcelable, and the private Parcel constructor reads fields in exactly the order writeToParcel
 * writes them, so the two must change together. isLoader and getCanAdd derive flags from the url
 * and the reward counters.
 */
package me.ixroza.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareTask implements Parcelable {
	public static final int TK_INFO_SHARE = 300;
	public static final String INTENT_ACTION_SHARETASK_LOAD_DONE = "me.ixroza.intent.action.SHARETASK.LOAD.DONE";
	/**
	 * task id
	 */
	private long taskId;
	/**
	 * task name
	 */
	private String taskName;
	
	/**
	 * Filled from the JSON key cat.
	 */
	private int cat;
	
	/**
	 * Filled from the JSON key pic, not a key named icon.
	 */
	private String icon;
	
	private String url;
	
	/**
	 * Filled from maward_share; getCanAdd subtracts it from mawardLeft.
	 */
	private long mawardShare;
	
	private long mawardView;
	
	private long mawardTotal;
	
	/**
	 * Filled from maward_left and compared against mawardShare in getCanAdd.
	 */
	private long mawardLeft;
	
	private int valid;
	
	private int done;
	/**
	 * list order
	 */
	private int listorder;
	
	private String content;
	
	/**
	 * These four are filled from the weibo_title, weibo_description, weibo_pic and weibo_url keys.
	 */
	private String sinaTitle,sinaDescription,sinaPic,sinaUrl;
	
	/**
	 * These four are filled from the qq_title, qq_description, qq_pic and qq_url keys.
	 */
	private String qzoneTitle,qzoneDescription,qzonePic,qzoneUrl;
	
	/**
	 * These four are filled from the weixin_title, weixin_description, weixin_pic and weixin_url
	 * keys.
	 */
	private String weixinTitle,weixinDescription,weixinPic,weixinUrl;
	
	/**
	 * These four are filled from the circle_title, circle_description, circle_pic and circle_url
	 * keys.
	 */
	private String circleTitle,circleDescription,circlePic,circleUrl;

	/**
	 * Android's Parcelable contract looks up this static field to rebuild instances, and it
	 * delegates to the private Parcel constructor.
	 */
	public static final Parcelable.Creator<ShareTask> CREATOR = new Parcelable.Creator<ShareTask>() {
		public final ShareTask createFromParcel(Parcel in) {
			return new ShareTask(in);
		}

		public final ShareTask[] newArray(int size) {
			return new ShareTask[size];
		}
	};

	public ShareTask() {
	}

	/**
	 * Any key absent from json leaves its field at the Java default, 0 for numbers and null for
	 * strings.
	 */
	public ShareTask(JSONObject json) throws JSONException {
		fromJson(json);
	}

	/**
	 * The reads follow the exact sequence of writeToParcel, so the parcel must have been written
	 * by that method. Reading one value out of place would shift every later field onto the wrong
	 * data.
	 */
	private ShareTask(Parcel in) {
		taskId = in.readLong();
		taskName = in.readString();
		cat = in.readInt();
		icon = in.readString();
		url = in.readString();
		mawardShare = in.readLong();
		mawardView = in.readLong();
		mawardTotal = in.readLong();
		mawardLeft = in.readLong();
		valid = in.readInt();
		done = in.readInt();
		listorder = in.readInt();
		content = in.readString();
		sinaTitle = in.readString();
		sinaDescription = in.readString();
		sinaPic = in.readString();
		sinaUrl = in.readString();
		qzoneTitle = in.readString();
		qzoneDescription = in.readString();
		qzonePic = in.readString();
		qzoneUrl = in.readString();
		weixinTitle = in.readString();
		weixinDescription = in.readString();
		weixinPic = in.readString();
		weixinUrl = in.readString();
		circleTitle = in.readString();
		circleDescription = in.readString();
		circlePic = in.readString();
		circleUrl = in.readString();
	}

	@Override
	public int describeContents() {
		// Returns 0 because the parcel carries only primitives and strings, with no file
		// descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here is the read order the Parcel constructor depends on. Add, remove or
		// reorder fields in both places together.
		dest.writeLong(taskId);
		dest.writeString(taskName);
		dest.writeInt(cat);
		dest.writeString(icon);
		dest.writeString(url);
		dest.writeLong(mawardShare);
		dest.writeLong(mawardView);
		dest.writeLong(mawardTotal);
		dest.writeLong(mawardLeft);
		dest.writeInt(valid);
		dest.writeInt(done);
		dest.writeInt(listorder);
		dest.writeString(content);
		dest.writeString(sinaTitle);
		dest.writeString(sinaDescription);
		dest.writeString(sinaPic);
		dest.writeString(sinaUrl);
		dest.writeString(qzoneTitle);
		dest.writeString(qzoneDescription);
		dest.writeString(qzonePic);
		dest.writeString(qzoneUrl);
		dest.writeString(weixinTitle);
		dest.writeString(weixinDescription);
		dest.writeString(weixinPic);
		dest.writeString(weixinUrl);
		dest.writeString(circleTitle);
		dest.writeString(circleDescription);
		dest.writeString(circlePic);
		dest.writeString(circleUrl);
	}

	/**
	 * Each field is copied only when its key is present, so calling this on an already filled
	 * object updates just the keys in json and keeps the rest. If a present value cannot be read
	 * as the requested type, for example "id":"abc" for getLong, a JSONException stops the method.
	 * Fields assigned before that point keep their new values. Returning this allows chaining, as
	 * in new ShareTask().fromJson(obj).
	 */
	public ShareTask fromJson(JSONObject json) throws JSONException {
		if (json.has("id"))
			taskId = json.getLong("id");
		if (json.has("name"))
			taskName = json.getString("name");
		if (json.has("cat"))
			cat = json.getInt("cat");
		if (json.has("pic"))
			icon = json.getString("pic");
		if (json.has("url"))
			url = json.getString("url");
		if (json.has("maward_share"))
			mawardShare = json.getLong("maward_share");
		if (json.has("maward_view"))
			mawardView = json.getLong("maward_view");
		if (json.has("maward_total"))
			mawardTotal = json.getLong("maward_total");
		if (json.has("maward_left"))
			mawardLeft = json.getLong("maward_left");
		if (json.has("valid"))
			valid = json.getInt("valid");
		if (json.has("done"))
			done = json.getInt("done");
		if (json.has("listorder"))
			listorder = json.getInt("listorder");
		if (json.has("content"))
			content = json.getString("content");
		if (json.has("weibo_title"))
			sinaTitle = json.getString("weibo_title");
		if (json.has("weibo_description"))
			sinaDescription = json.getString("weibo_description");
		if (json.has("weibo_pic"))
			sinaPic = json.getString("weibo_pic");
		if (json.has("weibo_url"))
			sinaUrl = json.getString("weibo_url");
		if (json.has("qq_title"))
			qzoneTitle = json.getString("qq_title");
		if (json.has("qq_description"))
			qzoneDescription = json.getString("qq_description");
		if (json.has("qq_pic"))
			qzonePic = json.getString("qq_pic");
		if (json.has("qq_url"))
			qzoneUrl = json.getString("qq_url");
		if (json.has("weixin_title"))
			weixinTitle = json.getString("weixin_title");
		if (json.has("weixin_description"))
			weixinDescription = json.getString("weixin_description");
		if (json.has("weixin_pic"))
			weixinPic = json.getString("weixin_pic");
		if (json.has("weixin_url"))
			weixinUrl = json.getString("weixin_url");
		if (json.has("circle_title"))
			circleTitle = json.getString("circle_title");
		if (json.has("circle_description"))
			circleDescription = json.getString("circle_description");
		if (json.has("circle_pic"))
			circlePic = json.getString("circle_pic");
		if (json.has("circle_url"))
			circleUrl = json.getString("circle_url");
		return this;
	}

	/**
	 * Returns taskId, which fromJson takes from the key id.
	 */
	public long getId() {
		return taskId;
	}

	public void setId(long taskId) {
		this.taskId = taskId;
	}

	public String getName() {
		return taskName;
	}

	public void setName(String taskName) {
		this.taskName = taskName;
	}

	public int getCat() {
		return cat;
	}

	public void setCat(int cat) {
		this.cat = cat;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	/**
	 * Returns true only when url is neither null nor empty, because TextUtils.isEmpty treats both
	 * cases alike. For example, url "" gives false and url "x" gives true.
	 */
	public boolean isLoader() {
		if (TextUtils.isEmpty(getUrl())) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the value read from maward_share. There are no setters for the four reward counters,
	 * so only fromJson or a parcel can change them.
	 */
	public long getMaward_share() {
		return mawardShare;
	}
	
	public long getMaward_view() {
		return mawardView;
	}
	
	public long getMaward_total() {
		return mawardTotal;
	}

	public long getMaward_left() {
		return mawardLeft;
	}
	
	/**
	 * valid has no setter, so it changes only through fromJson or a parcel.
	 */
	public int getValid() {
		return valid;
	}
	
	/**
	 * done is the one status flag that callers can change directly.
	 */
	public void setDone(int done) {
		this.done = done;
	}
	
	public int getDone() {
		return done;
	}
	
	public int getListorder() {
		return listorder;
	}
	
	public void setListorder(int listorder) {
		this.listorder = listorder;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setSinaTitle(String sinaTitle) {
		this.sinaTitle = sinaTitle;
	}

	public String getSinaTitle() {
		return sinaTitle;
	}

	public void setSinaDescription(String sinaDescription) {
		this.sinaDescription = sinaDescription;
	}

	public String getSinaDescription() {
		return sinaDescription;
	}

	public void setSinaPic(String sinaPic) {
		this.sinaPic = sinaPic;
	}

	public String getSinaPic() {
		return sinaPic;
	}

	public void setSinaUrl(String sinaUrl) {
		this.sinaUrl = sinaUrl;
	}

	public String getSinaUrl() {
		return sinaUrl;
	}

	public void setQzoneTitle(String qzoneTitle) {
		this.qzoneTitle = qzoneTitle;
	}

	public String getQzoneTitle() {
		return qzoneTitle;
	}

	public void setQzoneDescription(String qzoneDescription) {
		this.qzoneDescription = qzoneDescription;
	}

	public String getQzoneDescription() {
		return qzoneDescription;
	}

	public void setQzonePic(String qzonePic) {
		this.qzonePic = qzonePic;
	}

	public String getQzonePic() {
		return qzonePic;
	}

	public void setQzoneUrl(String qzoneUrl) {
		this.qzoneUrl = qzoneUrl;
	}

	public String getQzoneUrl() {
		return qzoneUrl;
	}

	public void setWeixinTitle(String weixinTitle) {
		this.weixinTitle = weixinTitle;
	}

	public String getWeixinTitle() {
		return weixinTitle;
	}

	public void setWeixinDescription(String weixinDescription) {
		this.weixinDescription = weixinDescription;
	}

	public String getWeixinDescription() {
		return weixinDescription;
	}

	public void setWeixinPic(String weixinPic) {
		this.weixinPic = weixinPic;
	}

	public String getWeixinPic() {
		return weixinPic;
	}

	public void setWeixinUrl(String weixinUrl) {
		this.weixinUrl = weixinUrl;
	}

	public String getWeixinUrl() {
		return weixinUrl;
	}

	public String getCircleTitle() {
		return circleTitle;
	}

	public void setCircleTitle(String circleTitle) {
		this.circleTitle = circleTitle;
	}

	public String getCircleDescription() {
		return circleDescription;
	}

	public void setCircleDescription(String circleDescription) {
		this.circleDescription = circleDescription;
	}

	public String getCirclePic() {
		return circlePic;
	}

	public void setCirclePic(String circlePic) {
		this.circlePic = circlePic;
	}

	public String getCircleUrl() {
		return circleUrl;
	}

	public void setCircleUrl(String circleUrl) {
		this.circleUrl = circleUrl;
	}

	/**
	 * Returns 1 when mawardLeft is at least mawardShare and 0 otherwise. For example, left 50 and
	 * share 20 gives 30, so the result is 1. Left 10 and share 20 gives -10, so the result is 0.
	 * Both zero gives 0, which passes the check and returns 1.
	 */
	public int getCanAdd() {
		if (mawardLeft - mawardShare >= 0)
			return 1;
		return 0;
	}
}
