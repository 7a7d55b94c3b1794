/*
 * Fetches the current weather for a coordinate from the app's server and delivers it as a
 * WeatherEvent on the main bus. request sends an authenticated JSON call, and its parser picks one
 * entry and builds a WeatherImpl from it. On success the request layer emits a private
 * WeatherRelayEvent. MANAGER receives that event through its registration on Events.DATA and
 * reposts it as a public WeatherEvent on Events.MAIN. A failed call yields DummyEvent instead, so
 * no WeatherEvent is posted for it.
 */
package fr.talrira.core.types;

import fr.talrira.core.App;
import fr.talrira.core.B64;
import fr.talrira.core.Events;
import fr.talrira.core.Locales;
import fr.talrira.core.Requests;
import fr.talrira.core.json.requests.JSONParser;
import fr.talrira.core.json.requests.NetworkRequests;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public interface Weather {
	public static enum Data {
		MANAGER;
		
		private static enum DummyEvent implements Events.Event {
			INSTANCE;
		}
		
		private static class WeatherRelayEvent implements Events.Event {
			public final float latitude;
			public final float longitude;
			public final Weather weather;
			private WeatherRelayEvent(float latitude, float longitude, Weather weather) {
				this.latitude = latitude;
				this.longitude = longitude;
				this.weather = weather;
			}
		}
		
		private final String SOURCE = App.get().getSource();
		/**
		 * SERVER is read once, when MANAGER is first initialised, so WEATHER_URL keeps that value
		 * for the rest of the process.
		 */
		private final String SERVER = App.API.getServer();
		
		private final String WEATHER_URL = SERVER + "/content/meteos";
		
		private Data() {
			// Registering here is what lets onEvent receive the relay events that request
			// produces.
			Events.DATA.register(this);
		}
		
		public void onEvent(WeatherRelayEvent event) {
			Events.MAIN.post(new WeatherEvent(event.latitude, event.longitude, event.weather));
		}
		
		private static class WeatherImpl implements Weather {
			private final int mTemperature;
			private final int mCode;
			/**
			 * Maps the server's icon name to a code from 0 to 9. Any other name, including a
			 * variant in different case, gives -1.
			 */
			public WeatherImpl(int temperature, String icon) {
				mTemperature = temperature;
				if (icon.equals("clear-day")) {
					mCode = 0;
				} else if (icon.equals("clear-night")) {
					mCode = 1;
				} else if (icon.equals("partly-cloudy-day")) {
					mCode = 2;
				} else if (icon.equals("partly-cloudy-night")) {
					mCode = 3;
				} else if (icon.equals("cloudy")) {
					mCode = 4;
				} else if (icon.equals("rain")) {
					mCode = 5;
				} else if (icon.equals("sleet")) {
					mCode = 6;
				} else if (icon.equals("snow")) {
					mCode = 7;
				} else if (icon.equals("wind")) {
					mCode = 8;
				} else if (icon.equals("fog")) {
					mCode = 9;
				} else {
					mCode = -1;
				}
			}
			@Override
			public int getTemperature() {
				return mTemperature;
			}
			@Override
			public int getCode() {
				return mCode;
			}
		}
		
		public void request(final float latitude, final float longitude) {
			final String source = App.get().getSource();
			final String login = App.API.LOGIN.get(source);
			final String password = App.API.PASSWORD.get(source);
			Map<String, String> HEADERS = new HashMap<String, String>(2);
			// Credentials are looked up for the current source and sent as HTTP Basic
			// authentication.
			HEADERS.put("Authorization", "Basic " + B64.NORMAL.encode(login + ":" + password));
			String url = WEATHER_URL + "/langs/" + Locales.toCode() + "?latitude=" + latitude + "&longitude=" + longitude;
			NetworkRequests.NOT_CACHED.getJSON(url, null, null, HEADERS, new JSONParser<Weather>() {
				@Override
				public Weather parse(JSONObject json, int recursion) {
					JSONObject data = json.optJSONObject("data");
					if (data == null) {
						throw new RuntimeException();
					}
					JSONArray meteos = data.optJSONArray("meteos");
					if (meteos == null || meteos.length() == 0) {
						throw new RuntimeException();
					}
					// Keep the most recent entry that is not in the future
					long now = System.currentTimeMillis();
					// best starts at now, so an entry stamped at or before time 0 can never win;
					// this includes one with no time, which optLong reads as 0. Example: with now
					// at 10000 and entries at 9000 and 9500, the ages are 1000 and 500, so the
					// 9500 entry is kept. An entry at 10200 has age -200 and is skipped.
					long best = now;
					JSONObject json2 = null;
					for (int i = 0, l = meteos.length(); i < l; i++) {
						JSONObject obj = meteos.optJSONObject(i);
						if (obj != null) {
							long time = now - obj.optLong("time");
							if (time >= 0 && time < best) {
								best = time;
								json2 = obj;
							}
						}
					}
					if (json2 == null) {
						throw new RuntimeException();
					}
					// has() is checked because optInt and optString would otherwise fall back to
					// defaults instead of failing.
					if (!json2.has("temperature") || !json2.has("icon")) {
						throw new RuntimeException();
					}
					int temperature = json2.optInt("temperature");
					String icon = json2.optString("icon");
					return new WeatherImpl(temperature, icon);
				}
			}, new Requests.EventCreator<Weather>() {
				@Override
				public Events.Event success(int callbackKey, Weather result) {
					return new WeatherRelayEvent(latitude, longitude, result);
				}
				@Override
				public Events.Event failure(int callbackKey) {
					return DummyEvent.INSTANCE;
				}
			}, 0);
		}
	}
	
	public static class WeatherEvent implements Events.Event {
		public final float latitude;
		public final float longitude;
		public final Weather weather;
		private WeatherEvent(float latitude, float longitude, Weather weather) {
			this.latitude = latitude;
			this.longitude = longitude;
			this.weather = weather;
		}
	}
	
	public int getCode();
	public int getTemperature();
}
