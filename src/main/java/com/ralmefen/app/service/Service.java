/*
 * Holds the app's single network service: a Volley RequestQueue plus a Settings object loaded from
 * private SharedPreferences. getNetworkService builds both lazily on first use, and getSettings,
 * getURL, setPreferredMode and init all go through it, so the first such call also registers Gson
 * classes and starts the queue. addRequest stamps the current user's last request time, picks a
 * retry policy from the active connection and enqueues the request without caching. Settings
 * values stay in memory until save() writes them back.
 */
package com.ralmefen.app.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.DiskBasedCache;
import com.ralmefen.app.AppActivity;
import com.ralmefen.app.entity.Business;
import com.ralmefen.app.entity.Career;
import com.ralmefen.app.entity.CareerR;
import com.ralmefen.app.entity.City;
import com.ralmefen.app.entity.CompetitionEntity;
import com.ralmefen.app.entity.Country;
import com.ralmefen.app.entity.EduLevel;
import com.ralmefen.app.entity.LangLevel;
import com.ralmefen.app.entity.Language;
import com.ralmefen.app.entity.LanguageR;
import com.ralmefen.app.entity.Level;
import com.ralmefen.app.entity.Membership;
import com.ralmefen.app.entity.OccupationEntity;
import com.ralmefen.app.entity.OfferFilterEntity;
import com.ralmefen.app.entity.Oficio;
import com.ralmefen.app.entity.Pay;
import com.ralmefen.app.entity.Record;
import com.ralmefen.app.entity.Schedule;
import com.ralmefen.app.entity.SchoolLevel;
import com.ralmefen.app.entity.State;
import com.ralmefen.app.entity.Time;
import com.ralmefen.app.entity.ToInviteEntity;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.service.gson.GsonFactory;
import com.ralmefen.app.service.nio.NetworkManager;
import com.ralmefen.app.service.util.NetworkUtils;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

public class Service {

	/**
	 * Codes for preferredMode; setPreferredMode persists the chosen code under "preferred_mode".
	 */
	public final static int AUTOMATIC_NETWORK = 0;

	public final static int WIFI_NETWORK = 1;

	public final static int MOBILE_NETWORK = 2;

	/**
	 * Default on-disk cache directory.
	 */
	private static final String DEFAULT_CACHE_DIR = "volley";

	private RequestQueue requestQueue;

	private static Service service;

	private Settings settings;

	/**
	 * Holds AUTOMATIC_NETWORK until a Settings is constructed, and that constructor overwrites it
	 * with the stored "preferred_mode" value.
	 */
	static int preferredMode = AUTOMATIC_NETWORK;

	/**
	 * Reads the static field without creating the service, so before init() it returns the default
	 * rather than the persisted choice.
	 */
	public static int getPreferredMode() {
		return preferredMode;
	}

	public static void setPreferredMode(int preferredMode) {
		// getSettings creates the service if needed; commit writes synchronously before the static
		// field is updated.
		getSettings().preferences.edit().putInt("preferred_mode", preferredMode).commit();
		Service.preferredMode = preferredMode;
	}

	/**
	 * Connection and mail settings, each read from the ".setting" preferences with the field
	 * initializer as fallback. Debug builds instead fall back to debug_hostname for the web, SMTP
	 * and IMAP hosts, and to debug_port for the web port.
	 */
	public static class Settings {

		private String port = "80";

		private String hostname = "www.jobsite.example";

		private String debug_port = "3031";

		private String debug_hostname = "192.168.137.1";

		private String smtpHostname = "smtp.nauta.cu";

		private String smtpPort = "25";

		private boolean smtpAuth = true;

		private String imapHostname = "imap.nauta.cu";

		private String imapPort = "143";

		private boolean imapAuth = true;

		private String username = "sender@mail.example";
		
		private String password = "PASSWORD_PLACEHOLDER";

		private String to = "inbox@mail.example";

		/**
		 * Set once in the constructor; no setter or preference key changes it.
		 */
		private final String developer1;

		private final String developer2;

		private SharedPreferences preferences;

		public Settings() {
			this.developer1 = "dev1@mail.example";
			this.developer2 = "dev2@mail.example";
			// Requires AppActivity.getContext() to be available, because the preferences file is
			// opened through it.
			AppActivity context = AppActivity.getContext();
			this.preferences = context.getSharedPreferences(".setting",
					Context.MODE_PRIVATE);
			// A saved "hostname" or "port" overrides both branches; the debug fallback applies
			// only while no value has been stored.
			if (AppActivity.isDebuggable()) {
				this.hostname = preferences.getString("hostname",
						this.debug_hostname);
				this.port = preferences.getString("port",
						this.debug_port);
			} else {
				this.hostname = preferences.getString("hostname",
						this.hostname);
				this.port = preferences.getString("port",
						this.port);
			}
			this.smtpAuth = preferences.getBoolean("smtp_auth",
					this.smtpAuth);
			if (AppActivity.isDebuggable()) {
				this.smtpHostname = preferences.getString(
						"smtp_hostname", this.debug_hostname);
			} else {
				this.smtpHostname = preferences.getString(
						"smtp_hostname", this.smtpHostname);
			}
			this.smtpPort = preferences.getString("smtp_port",
					this.smtpPort);
			this.imapAuth = preferences.getBoolean("imap_auth",
					this.imapAuth);
			if (AppActivity.isDebuggable()) {
				this.imapHostname = preferences.getString(
						"imap_hostname", this.debug_hostname);
			} else {
				this.imapHostname = preferences.getString(
						"imap_hostname", this.imapHostname);
			}
			this.imapPort = preferences.getString("imap_port",
					this.imapPort);
			this.username = preferences.getString("username",
					this.username);
			this.password = preferences.getString("password",
					this.password);
			this.to = preferences.getString("to", this.to);
			// Building Settings also loads the persisted network mode into the shared static
			// field.
			preferredMode = preferences.getInt("preferred_mode", preferredMode);
		}

		/**
		 * Writes the host, port, SMTP, IMAP, account and recipient values; the network mode is
		 * persisted separately by setPreferredMode, and commit blocks until written.
		 */
		public void save() {
			SharedPreferences.Editor editor = this.preferences.edit();
			editor.putString("hostname", this.hostname);
			editor.putString("port", this.port);
			editor.putBoolean("smtp_auth", this.smtpAuth);
			editor.putString("smtp_hostname", this.smtpHostname);
			editor.putString("smtp_port", this.smtpPort);
			editor.putBoolean("imap_auth", this.imapAuth);
			editor.putString("imap_hostname", this.imapHostname);
			editor.putString("imap_port", this.imapPort);
			editor.putString("username", this.username);
			editor.putString("password", this.password);
			editor.putString("to", this.to);
			editor.commit();
		}

		public String getHostname() {
			return hostname;
		}

		/**
		 * Takes effect for getURL at once but is persisted only by save().
		 */
		public void setHostname(String hostname) {
			this.hostname = hostname;
		}

		public String getPort() {
			return port;
		}

		public void setPort(String port) {
			this.port = port;
		}

		public boolean isSMTPAuth() {
			return smtpAuth;
		}

		public void setSMTPAuth(boolean smtpAuth) {
			this.smtpAuth = smtpAuth;
		}

		public String getSMTPHostname() {
			return smtpHostname;
		}

		public void setSMTPHostname(String smtpHostname) {
			this.smtpHostname = smtpHostname;
		}

		public String getSMTPPort() {
			return smtpPort;
		}

		public void setSMTPPort(String smtpPort) {
			this.smtpPort = smtpPort;
		}

		public boolean isIMAPAuth() {
			return imapAuth;
		}

		public void setIMAPAuth(boolean imapAuth) {
			this.imapAuth = imapAuth;
		}

		public String getIMAPHostname() {
			return imapHostname;
		}

		public void setIMAPHostname(String imapHostname) {
			this.imapHostname = imapHostname;
		}

		public String getIMAPPort() {
			return imapPort;
		}

		public void setIMAPPort(String imapPort) {
			this.imapPort = imapPort;
		}

		public String getPassword() {
			return password;
		}

		public void setPassword(String password) {
			this.password = password;
		}

		public String getUsername() {
			return username;
		}

		public void setUsername(String username) {
			this.username = username;
		}

		public String getTo() {
			return to;
		}

		public String getDeveloper1() {
			return developer1;
		}

		public String getDeveloper2() {
			return developer2;
		}

		public void setTo(String to) {
			this.to = to;
		}

		/**
		 * The sender address is the login username; there is no separate from value.
		 */
		public String getFrom() {
			return this.username;
		}
	}

	/**
	 * Private, so instances come only from getNetworkService; the queue is built before the
	 * settings are read.
	 */
	private Service() {
		this.requestQueue = newRequestQueue(AppActivity.getContext());
		this.settings = new Settings();
	}
	
	public static Settings getSettings() {
		return getNetworkService().settings;
	}

	/**
	 * Forces creation of the service, which also loads the persisted preferredMode.
	 */
	public static void init() {
		getNetworkService();
	}

	public static Service getNetworkService() {
		if (service == null) {
			service = new Service();
		}

		return service;
	}

	public static String getURL() {
		return String.format("http://%s:%s/api/", getSettings().getHostname(),
				getSettings().getPort());
	}

	/**
	 * Callers that add to this queue directly skip the retry policy and cache setting applied by
	 * addRequest.
	 */
	public RequestQueue getRequestQueue() {
		return requestQueue;
	}

	/**
	 * Builds a queue that uses a disk cache under the app cache directory's "volley" folder and
	 * NetworkManager as transport.
	 */
	private RequestQueue newRequestQueue(Context context) {
		/*
		 * Register on Gson internal factory all classes that will be deserialized
		 */
		GsonFactory.registerClass(User.class);
		GsonFactory.registerClass(Country.class);
		GsonFactory.registerClass(State.class);
		GsonFactory.registerClass(City.class);
		GsonFactory.registerClass(Level.class);
		GsonFactory.registerClass(Membership.class);
		GsonFactory.registerClass(OccupationEntity.class);
		GsonFactory.registerClass(Career.class);
		GsonFactory.registerClass(CareerR.class);
		GsonFactory.registerClass(Oficio.class);
		GsonFactory.registerClass(Record.class);
		GsonFactory.registerClass(LangLevel.class);
		GsonFactory.registerClass(Language.class);
		GsonFactory.registerClass(LanguageR.class);
		GsonFactory.registerClass(SchoolLevel.class);
		GsonFactory.registerClass(EduLevel.class);
		GsonFactory.registerClass(Time.class);
		GsonFactory.registerClass(Schedule.class);
		GsonFactory.registerClass(OfferFilterEntity.class);
		GsonFactory.registerClass(Pay.class);
		GsonFactory.registerClass(ToInviteEntity.class);
		GsonFactory.registerClass(CompetitionEntity.class);
		GsonFactory.registerClass(Business.class);

		// Define the cache directory.
		File cacheDir = new File(context.getCacheDir(), DEFAULT_CACHE_DIR);

		RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir),
				new NetworkManager(context));

		// start() launches Volley's dispatcher threads; without it, added requests would never be
		// processed.
		queue.start();

		return queue;
	}

	/**
	 * When a user is logged in, the current time is recorded as that user's last request before
	 * the request is configured and queued.
	 */
	public <T> void addRequest(Request<T> request) {
		User usr = AppActivity.getContext().getCurrentUser();

		if (usr != null) {
			Date now = Calendar.getInstance().getTime();

			if (usr.getLastRequest() != null && now.before(usr.getLastRequest())) {
				
			}
			
			usr.setLastRequest(now);
		}

			// Wi-Fi gets a 6000 ms timeout and mobile a 25000 ms timeout, both with one retry and
			// backoff multiplier 1. If both checks pass, the mobile policy wins because it is set
			// last; if neither does, the request keeps its own policy.
			if (NetworkUtils.isConnectedByWiFi())
				request.setRetryPolicy(new DefaultRetryPolicy(6000, 1, 1));

			if (NetworkUtils.isConnectedByMobile())
				request.setRetryPolicy(new DefaultRetryPolicy(25000, 1, 1));
		
		// Responses are never stored in the disk cache, even though the queue has one.
		request.setShouldCache(false);
		getRequestQueue().add(request);
	}
}
