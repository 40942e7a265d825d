/*
 * Formats a date-time string in one of several display styles chosen by the enum constant, by
 * parsing it with DateTime and rendering the parsed value. Null or empty input yields an empty
 * string for every style except SmartRelative. Any exception thrown while parsing or formatting
 * makes convert return the input unchanged.
 */
package eu.prideno.wwwsrv;

import eu.prideno.common.data.DateTime;

//#! x_wwwsrv.GxDateConvert
public enum GxDateConvert {
	ISO, //2020-05-30 06:27:32
	ISOMilliseconds, //2020-05-30 06:27:32.123
	ISONoSeconds, //2020-05-30 06:27
	Time24, //06:27:32
	Time24Milliseconds, //06:27:32.456
	Time24NoSeconds, //06:27
	SmartRelative, // 4 minutes ago / 2 hours ago
	SmartAbsolute
	;
	public String convert(String value){
		// SmartRelative is left out of this check because it maps missing input to "never" instead
		// of "".
		if(this != SmartRelative && (value == null || value.isEmpty())) return "";
		try {
			switch (this) {
			case ISO: return new DateTime(value).toString();
			case ISOMilliseconds: return new DateTime(value).toString(true);
			case Time24: return new DateTime(value).toTimeString(false);
			case Time24Milliseconds: return new DateTime(value).toTimeString(true);
			case Time24NoSeconds: {
				String v = new DateTime(value).toTimeString(false);
				// Drops the trailing ":ss", so "06:27:32" becomes "06:27".
				return v.substring(0, v.length() - 3);
			}
			case ISONoSeconds: {
				String v = new DateTime(value).toString(false);
				return v.substring(0, v.length() - 3);
			}

			case SmartRelative:
				if(value == null || value.isEmpty())return "never";
				DateTime now = new DateTime();
				DateTime dt = new DateTime(value);
				int days = DateTime.daysBetween(dt, now);
				if(now.after(dt)){
					
					//Past
					if(now.sameday(dt)){

						//Same day
						int hours = DateTime.secondsBetween(dt, now) / 3600;
						// Under one hour the result is given in minutes: 150 seconds is 2 minutes,
						// giving "2 minutes ago". From one hour up it is given in hours: 5400
						// seconds is 1 hour, giving "1 hour ago".
						if(hours < 1){
							int minutes = DateTime.secondsBetween(dt, now) / 60;
							if(minutes == 0) return "just now";
							if(minutes < 2) return "1 minute ago";
							return String.valueOf(minutes) + " minutes ago";
						}
						if(hours < 2) return "1 hour ago";
						return String.valueOf(hours) + " hours ago";
					}
					// Other days are bucketed with integer division: 45 days gives "45 days ago",
					// 200 gives 200/30 = "6 months ago", 500 gives "1 year ago", and 800 gives
					// 800/365 = "2 years ago".
					if(days < 100) return String.valueOf(days) + " days ago";
					if(days < 365) return String.valueOf(days/30) + " months ago";
					if(days < 730) return "1 year ago";
					return String.valueOf(days/365) + " years ago";
				}
				else {
					//Future
					if(now.sameday(dt)){
						//Same day
						int hours = DateTime.secondsBetween(dt, now) / 3600;
						if(hours < 1){
							int minutes = DateTime.secondsBetween(dt, now) / 60;
							if(minutes == 0) return "just now";
							if(minutes < 2) return "in 1 minute";
							return "in " + String.valueOf(minutes) + " minutes";
						}
						if(hours < 2) return "in 1 hour";
						return "in " + String.valueOf(hours) + " hours";
					}
					if(days < 100) return "in " + String.valueOf(days) + " days";
					if(days < 365) return "in " + String.valueOf(days/30) + " months";
					if(days < 730) return "in 1 year";
					return "in " + String.valueOf(days/365) + " years";
				}

			case SmartAbsolute:
				return "NotImplementedYet";
			default: return value;
			}
		}
		catch(Exception e) {return value;}
	}

	//@formatter:off
	static class Test {
		public static void main(String[] args) {
			System.out.println(SmartRelative.convert("2020-09-06 19:00"));
		}
	}
	//@formatter:on
}
