/*
 * Fixed integer codes for each request kind, passed by ImageService as HttpPostTask request codes.
 */
package com.obdero.api;

public class ServiceTypes {

	public enum RequestType {
		GetallImage(0),
		GetDailyImage(1),
		GetCategoryImage(2),
        GetPopularGIF(3),
		GetHoliday(4);

		int code;

		RequestType(int code) {
			this.code = code;
		}

		public int getCode() {
			return this.code;
		}
	}

}
