package velvilia.plat.util;

import java.util.ArrayList;

import velvilia.plat.Ads;

/**
 * Result of the blocking list and detail calls of the platform (fetch, fetchCheckins, appDetail).
 */
public class TaskListResult {
	private boolean isok = false;
	private String msg;
	private ArrayList<Ads> tasks;
	private Ads ads;

	public boolean isIsok() {
		return isok;
	}

	public void setIsok(boolean isok) {
		this.isok = isok;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public ArrayList<Ads> getTasks() {
		return tasks;
	}

	public void setTasks(ArrayList<Ads> tasks) {
		this.tasks = tasks;
	}

	public Ads getAds() {
		return ads;
	}

	public void setAds(Ads ads) {
		this.ads = ads;
	}
}
