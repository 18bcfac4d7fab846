package com.alvovel.sbir.mdrs.app;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alvovel.sbir.mdrs.Commercial.R;
import com.alvovel.sbir.mdrs.data.MDRSDatabase;
import com.alvovel.sbir.mdrs.data.type.DeviceMountLocations;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Extends the Android base Application class to add functionality used globally.
 */
public class MDRSApplication extends Application {
    /** The Application's default {@link SharedPreferences}. */
    public SharedPreferences preferences;

    /** Access point to the database. */
    public MDRSDatabase database;

    /** A {@link Handler} on the UI thread that shows toast messages. */
    public Handler handler;

    /** Custom fonts that may be applied to any Activity or Fragment that is paired with a
     *  developer-specified layout. */
    public FontHolder fonts;

    /** Formatting helper that is used for displaying measured values. */
    public ValueFormatter formatter;

    /** Provide unit conversion methods. */
    private UnitConverter units;

    /**  Inflates the {@link ValueFormatter} and {@link FontHolder} classes and retrieves a copy of
     *  the application's default {@link SharedPreferences}.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.units = new UnitConverter();
        this.formatter = new ValueFormatter();
        this.fonts = new FontHolder();
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The handler runs on the main looper, so SHOW_TOASTS messages can be sent from any
        // thread.
        this.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case SHOW_TOASTS:
                        // msg.obj must be a String, or this cast throws ClassCastException.
                        String message = (String) msg.obj;
                        // The same toast is queued three times, so the message stays up for three
                        // long durations in a row.
                        for (int i = 0; i < 3; i++) {
                            Toast.makeText(MDRSApplication.this.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                        }
                        break;
                    default:
                        // Any message other than SHOW_TOASTS is only logged.
                        Log.e("MessageHandler", "Unsupported Message Type Received");
                }
            }
        };
    }

    /** Initialize the {@link MDRSDatabase}.
     *
     *  @param base the base context
     */
     @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // The database is created here, before onCreate runs, so it exists earlier than the fields
        // set in onCreate.
        this.database = new MDRSDatabase(this);
    }

    /**
     * Indicates whether scanning runs in central mode. Engineering builds read the
     * mode from the preferences.
     */
    public final boolean isScanModeCentral() {
     String targetValue;

	// The user's stored preference is consulted only when the scan_mode_value resource equals the
	// engineering string. Otherwise the build's fixed value is compared with the central value.
	final boolean engineering = getResources().getString(R.string.engineering).equals(getResources().getString(R.string.scan_mode_value));
	final String centralValue;
	if (engineering) {
		centralValue = getResources().getString(R.string.scan_mode_value_central);
		targetValue = this.getStringPreferenceRes(R.string.scan_mode_key, R.string.scan_mode_default_value);
		
	    } else {
		centralValue = getResources().getString(R.string.scan_mode_value_central);
		targetValue = getResources().getString(R.string.scan_mode_value);
	    }
        return centralValue.equals(targetValue);
    }
    /**
     * Indicates whether the application is set to store all non-summary data.
     */
    public final boolean isTransferRawDataEnabled() {
        return this.getBooleanPreference(R.string.transfer_raw_data_key, getResources().getBoolean(R.bool.transfer_raw_data_default_value));
    }

    /** Indicates whether the application is set display pressure in psi. */
    public final boolean isPressureInPsi() {
        return getResources().getString(R.string.pressure_value_psi)
            .equals(this.getStringPreferenceRes(R.string.pressure_unit_key, R.string.pressure_unit_default_value));
    }

    /** Write the selected unit to shared preferences for consistency across launches. */
    public final void setDashboardFilterUnit(String unitSelection) {
        // apply() updates memory immediately and writes to disk asynchronously.
        this.preferences.edit().putString(this.getResources().getString(R.string.dashboard_filter_unit_name_key), unitSelection).apply();
    }

    /**
     * Retrieves a boolean preference with the given default value
     */
    public final boolean getBooleanPreference(int resource, boolean defaultValue) {
        return this.preferences.getBoolean(this.getResources().getString(resource), defaultValue);
    }

    /**
     * Stores a boolean in the shared preferences.
     *
     * @param resource the resource id of the preference key
     * @param value the boolean
     */
    public final void setBooleanPreference(int resource, boolean value) {
        this.preferences.edit().putBoolean(this.getResources().getString(resource), value).apply();
    }

    /**
     * Retrieves a string preference with the given default value
     */
    public final String getStringPreference(int resource, String defaultValue) {
        return this.preferences.getString(this.getResources().getString(resource), defaultValue);
    }

    /**
     * Retrieves a string preference with the given default value resource
     */
    public final String getStringPreferenceRes(int keyResource, int defaultValueResource) {
        return this.getStringPreference(keyResource, this.getResources().getString(defaultValueResource));
    }

    /**
     * Retrieves a long preference with the given default value resource.
     */
    public final long getLongPreference(int keyResource, int defaultValueResource) {
        // The value is stored as a String. Long.valueOf throws NumberFormatException if it is not
        // a whole number.
        return Long.valueOf(getStringPreferenceRes(keyResource, defaultValueResource));
    }

    /**
     * This is the only message type handleMessage acts on.
     */
    private static final int SHOW_TOASTS = 0;

    /**
     * The fonts in {@link FontHolder} may be applied to any TextView with {@link #applyFonts}.
     */
    public final class FontHolder {
        private Typeface regularFont;
        private Typeface boldFont;
        private Typeface italicFont;
        private Typeface boldItalicFont;

        /** Inflates the custom fonts from the assets folder. */
        private FontHolder() {
            this.regularFont = Typeface.createFromAsset(MDRSApplication.this.getAssets(), "OpenSans-Regular.ttf");
            this.boldFont = Typeface.createFromAsset(MDRSApplication.this.getAssets(), "OpenSans-Bold.ttf");
            this.italicFont = Typeface.createFromAsset(MDRSApplication.this.getAssets(), "OpenSans-Italic.ttf");
            this.boldItalicFont = Typeface.createFromAsset(MDRSApplication.this.getAssets(), "OpenSans-BoldItalic.ttf");
        }

        /**
         * Using the {@link android.graphics.Typeface} for each TextView, each child of the view tree will be properly set and updated.
         *
         * @param view The target Activity or Fragment root view.
         */
        public final void applyFonts(View view) {
            // The bold and italic style is read from the view's current typeface, so a style set
            // in the layout picks the matching bundled font.
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                Typeface currentTypeface = textView.getTypeface() != null ? textView.getTypeface() : Typeface.DEFAULT;
                // Bold and italic together is checked first, because a bold-italic typeface also
                // passes both single tests.
                if (currentTypeface.isBold() && currentTypeface.isItalic()) {
                    textView.setTypeface(this.boldItalicFont);
                } else if (currentTypeface.isBold()) {
                    textView.setTypeface(this.boldFont);
                } else if (currentTypeface.isItalic()) {
                    textView.setTypeface(this.italicFont);
                } else {
                    textView.setTypeface(this.regularFont);
                }
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    this.applyFonts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }

    /**
     * The formatter is supplied to TextViews and other text objects
     * to display their values in application-specified formats.
     */
    public final class ValueFormatter {
    	
    	/**
    	 * Formats the floating-point number to one decimal place,
    	 * with rounding.
    	 */
    	private String formatOneDecimal(float value) {
    		DecimalFormat format = new DecimalFormat("0.0");
    		// HALF_UP rounds ties away from zero, so 2.25 gives "2.3" and -2.25 gives "-2.3". The
    		// "0.0" pattern always shows one digit on each side of the separator, and the
    		// separator follows the default locale.
    		format.setRoundingMode(RoundingMode.HALF_UP);
    		return format.format(value);
    	}

        /**
         * Returns the specified pressure formatted properly for the dashboard.
         *
         * @param pressure the pressure value (quarter kilopascals) read from a device
         */
        public final String formatPressure(int pressure) {
        	// The input is in quarter kilopascals. For example, 403 becomes 100.75 kPa, shown as
        	// "100.8", and in psi it is 100.75 / 6.8947573 ≈ 14.61, shown as "14.6".
        	final float kPascals = pressure / 4f;
        	if (isPressureInPsi()) {
        		float psi = kPascals / UnitConverter.KPASCAL_TO_PSI;
        		return getResources().getString(R.string.pressure_format_psi, formatOneDecimal(psi));
        	} else {
        		return getResources().getString(R.string.pressure_format_kpa, formatOneDecimal(kPascals));
        	}
        }

        public final String formatAcceleration(int acceleration) {
        	// The input is also in quarters, so 10 becomes 2.5 and is shown as "2.5".
        	float g = acceleration / 4f;
            return getResources().getString(R.string.accel_format, formatOneDecimal(g));
        }

        /**
         * Returns the specified impulse formatted properly for the dashboard.
         *
         * @param millipascalSeconds the accumulated impulse value read from the device
         */
        public final String formatImpulse(long millipascalSeconds) {
        	if (isPressureInPsi()) {
        		return getResources().getString(R.string.impulse_format_psi, formatOneDecimal(millipascalSeconds / UnitConverter.KPASCAL_TO_PSI));
        	} else {
        		return getResources().getString(R.string.impulse_format_kpa, formatOneDecimal(millipascalSeconds));
        	}
        }

        /**
         * Interprets a timestamp into human-readable form.
         *  @param timestamp the timestamp to be interpreted
         * @param asUTC whether to format in UTC instead of the default time zone
         */
        @SuppressLint("SimpleDateFormat")
        public final String formatTimestamp(long timestamp, final boolean asUTC) {
            // Zero means unknown, so the epoch instant itself is never formatted.
            if (timestamp == 0) {
                return MDRSApplication.this.getResources().getString(R.string.unknown);
            }
            if (asUTC) {
                // The quoted 'Z' prints the letter Z literally, while the other branch prints the
                // zone name through z. Month names follow the default locale.
                SimpleDateFormat timestampFormatter = new SimpleDateFormat("dd MMM yyyy HH:mm:ss '(Z)'");
                timestampFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                return timestampFormatter.format(new Date(timestamp));
            } else {
                // A new SimpleDateFormat is made on every call, so no instance is shared between
                // threads.
                return new SimpleDateFormat("dd MMM yyyy HH:mm:ss (z)").format(new Date(timestamp));
            }
        }

        public final String formatMountLocation(DeviceMountLocations location) {
            // A null location throws NullPointerException at this switch. Any value not listed
            // falls to single.
            switch (location) {
                case CHEST:
                    return getResources().getString(R.string.chest);
                case SHOULDER:
                    return getResources().getString(R.string.shoulder);
                case HEAD:
                    return getResources().getString(R.string.head);
                default:
                    return getResources().getString(R.string.single);
            }
        }

        public final String formatDate(Date date) {
            // A null date becomes 0 and is shown as unknown.
            return this.formatTimestamp(date != null ? date.getTime() : 0, isUtcTimeZone());
        }

        public final boolean isUtcTimeZone() {
            return MDRSApplication.this.getResources().getString(R.string.time_zone_value_utc)
                    .equals(MDRSApplication.this.getStringPreferenceRes(R.string.time_zone_key , R.string.time_zone_default_value));
        }

        public final String formatTimeAgo(final Date date) {
        	final long long_date = (date != null) ? date.getTime() : 0;
        	if (long_date == 0) {
        		return MDRSApplication.this.getResources().getString(R.string.unknown);
        	}
        	long interval = System.currentTimeMillis() - long_date;
        	// Timestamps in the future are shown as unknown rather than as a negative age.
        	if (interval < 0) {
        		// The timestamp lies in the future
        		return MDRSApplication.this.getResources().getString(R.string.unknown);
        	} else if (interval > 24 * 3600 * 1000) {
        		long days = interval/(24 * 3600 * 1000);
        		return MDRSApplication.this.getResources().getQuantityString(R.plurals.days_ago, (int) days, days);
        	} else if (interval > 3600 * 1000) {
        		long hours = interval/(3600 * 1000);
        		return MDRSApplication.this.getResources().getQuantityString(R.plurals.hours_ago, (int) hours, hours);
        	} else if (interval > 60 * 1000) {
        		long minutes = interval/(60*1000);
        		return MDRSApplication.this.getResources().getQuantityString(R.plurals.minutes_ago, (int) minutes, minutes);
        	} else {
        		long seconds = interval/1000;
        		// Under 30 seconds the text is just now. From 30 s up to exactly 60,000 ms the age
        		// is given in seconds, so 60,000 ms shows as 60 seconds.
        		if (seconds < 30) {
        			return MDRSApplication.this.getResources().getString(R.string.just_now);
        		}
        		return MDRSApplication.this.getResources().getQuantityString(R.plurals.seconds_ago, (int) seconds, seconds);
        	}
        }
    }

    public static final class UnitConverter {

    	/**
    	 * This constant is used as a divisor: kPa / 6.8947573 gives psi, so 100 kPa is about 14.5
    	 * psi.
    	 */
    	public static final float KPASCAL_TO_PSI = 6.8947573f;
    	
    	/**
    	 * Returns a floating-point value of pressure in psi
    	 * given as an integer value of kPa * 4. 
    	 */
        public static float toPsi(int kPa_4ths) {
        	// The input is kPa times 4. For example, 400 gives 400 / 6.8947573 / 4 ≈ 14.50 psi.
        	return kPa_4ths/KPASCAL_TO_PSI/4f;
        }
    }
}
