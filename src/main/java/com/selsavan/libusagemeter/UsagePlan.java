package com.selsavan.libusagemeter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class UsagePlan
{
	// --------------------------------------------------------------------------------------------------------------
	// Les anciennes API sont marques @Deprecated, utiliser le Enum
	@Deprecated
	public static final int TYPE_DATA_PLAN_LOCAL 				= 1;
	@Deprecated
	public static final int TYPE_DATA_PLAN_ROAMING 			= 2;
	@Deprecated
	public static final int TYPE_DATA_PLAN_PARTNER 			= 3;

	@Deprecated
	public static final int TYPE_PHONE_PLAN_LOCAL 			= 11;
	@Deprecated
	public static final int TYPE_PHONE_PLAN_ROAMING	 		= 12;
	@Deprecated
	public static final int TYPE_PHONE_PLAN_PARTNER 			= 13;

	@Deprecated
	public static final int TYPE_DATA_PROMOMODE_PLAN_POSTPAID 	= 21;
	@Deprecated
	public static final int TYPE_DATA_PROMOMODE_PLAN_PREPAID 		= 22;

	@Deprecated
	public boolean IsPrepaid 			= false;

	public long UsedSync 				= 0;
	public long UsedShared 			= 0;
	public long UsedLocal 			= 0;
	public long Alloted 				= 0;
	public long StackedSessions 		= 0;

	public Date StartDate			= null;
	public Date EndDate 				= null;

	public String PlanCode 			= "";
	public String PlanCost 			= "";
	public Date BillDate 				= null;
	public Date BillDueDate			= null;

	// Private Var
	private long LastAlert 			= 0;
	private long NextAlert 			= 0;
	private List< Long > m_AlertLevel = new ArrayList< Long > ();

	// Used to save local data in batch
	private long UPDATE_DELTA_SAVE	= 60000; // 1 min
	private long DeltaSaved			= 0;
	private long DeltaLastSaved		= 0;

	public String Name 				= "";
	protected String m_Imsi 				= "";

	protected PLAN_TYPE _DataPlanType;
	protected CREDIT_TYPE _CreditType;

	@Deprecated
	public UsagePlan( String imsi, int type )
	{
		m_Imsi 			= imsi;
		_DataPlanType 	= PLAN_TYPE.fromValue( type );
		// The deprecated constructor starts as MIX, the enum one as UNKNOWN.
		_CreditType 	= CREDIT_TYPE.MIX;
	}

	/**
	 * Instanciate UsagePlan object
	 * @param imsi IMSI of the subsriber
	 * @param dataPlanType Data plan / SMS plan type.
	 */
	public UsagePlan( String imsi, PLAN_TYPE dataPlanType )
	{
		m_Imsi 			= imsi;
		_DataPlanType 	= dataPlanType;
		_CreditType 	= CREDIT_TYPE.UNKNOWN;
	}

	/**
	 * Return <tt>true</tt> if the data usage plan type is PREPAID.
	 * @return <tt>true</tt> if the data usage plan type is PREPAID.
	 */
	public boolean isPrepaid()
	{ 
		// The legacy public flag wins when it is true. setCreditType keeps both in step, but
		// setting IsPrepaid to false directly leaves _CreditType unchanged.
		if( IsPrepaid == true )
			return true;
		
		return( _CreditType == CREDIT_TYPE.PREPAID );
	}
	
	/**
	 * Get the credit type
	 * @return CREDIT_TYPE
	 */
	public CREDIT_TYPE getCreditType()
	{ 
		if( IsPrepaid == true )
			return CREDIT_TYPE.PREPAID;
		
		return _CreditType;
	}
	
	/**
	 * Assign a credit type. <br>
	 * @param cc CREDIT_TYPE
	 */
	public void setCreditType( CREDIT_TYPE cc )
	{ 
		_CreditType = cc;
		IsPrepaid = ( _CreditType == CREDIT_TYPE.PREPAID );
	}
	
	public static void toLog( String Tag, UsagePlan up )
	{
		if( up == null )
		{
			Log.d( Tag, "--- Data Usage Plan ----------------------------------------" );
			Log.d( Tag, "Can't be dump as Null!" );
			Log.d( Tag, "------------------------------------------------------------" );
		}
		else
		{
			for( String l : up.toDumpArray() )
				Log.d( Tag, l );
		}
	}
	
	public void toLog( String Tag )
	{
		for( String l : toDumpArray() )
			Log.d( Tag, l );
	}
	
	public List< String > toDumpArray()
	{
		List< String > dumpArray = new ArrayList< String >();
		
		dumpArray.add( "--- Data Usage Plan ----------------------------------------" );
		dumpArray.add( "Label           : " + Name );
		dumpArray.add( "Plan Type       : " + getPlanType().toString() );
		dumpArray.add( "Credit Type     : " + getCreditType().toString() );
		dumpArray.add( "Start Date      : " + ( StartDate == null ? "None" : StartDate.toString() ));
		dumpArray.add( "End Date        : " + ( EndDate == null ? "None" : EndDate.toString() ));
		dumpArray.add( "Data Alloted    : " + GetAllotedString() );
		dumpArray.add( "Data Used       : " + GetUsedTotalMBString() );
		dumpArray.add( "------------------------------------------------------------" );
		
		return dumpArray;
	}
	
	/**
	 * @return The data plan type.
	 */
	public PLAN_TYPE getPlanType()
	{
		return _DataPlanType;
	}

	/**
	 * Assign a {@link PLAN_TYPE}
	 * @param planType
	 */
	public void setPlanType( PLAN_TYPE planType )
	{
		this._DataPlanType = planType;
	}
	
	
	// --------------------------------------------------------------------------------------------------------------
	// Getter:Setter
	/**
	 * @return The data plan type value
	 */
	@Deprecated
	public int GetType()
	{
		return this._DataPlanType.getValue();
	}
	@Deprecated
	public void SetType( int type )
	{
		setPlanType( PLAN_TYPE.fromValue( type ));
	}

	// --------------------------------------------------------------------------------------------------------------
	/// Reset data usage plan UsageInfo object
	public void Reset()
	{
		// Alert levels, plan type, DeltaSaved and DeltaLastSaved are not reset. m_Imsi is cleared
		// too, so later DB reads and writes match rows with an empty Imsi.
		setCreditType( CREDIT_TYPE.UNKNOWN );
		this.Name = "";
		this.m_Imsi = "";

		// Reset
		UsedSync 			= 0;
		UsedShared 			= 0;
		UsedLocal 			= 0;
		Alloted 			= 0;
		StackedSessions 	= 0;

		StartDate			= null;
		EndDate 			= null;

		PlanCode 			= "";
		PlanCost 			= "";
		BillDate 			= null;
		BillDueDate 		= null;

		// Private Var
		LastAlert 			= 0;
		NextAlert 			= 0;
	}

	// --------------------------------------------------------------------------------------------------------------
	/** Clone WITHOUT copying AlertList only UsageInfo 
	 */
	public UsagePlan Clone()
	{
		// Copies only plan type, credit type, usage counters, Alloted and the two plan dates, as
		// new Date objects. Name, plan code and cost, bill dates, StackedSessions and alerts keep
		// their defaults.
		UsagePlan newplan = new UsagePlan( this.m_Imsi, this.getPlanType() );

		newplan.setCreditType( this.getCreditType() );
		newplan.UsedSync 		= this.UsedSync;
		newplan.UsedShared		= this.UsedShared;
		newplan.UsedLocal		= this.UsedLocal;
		newplan.Alloted 		= this.Alloted;
		if( this.StartDate != null )
		    newplan.StartDate	= new Date( this.StartDate.getTime() );
		if( this.EndDate != null )
		    newplan.EndDate		= new Date( this.EndDate.getTime() );

		return newplan;
	}

	// --------------------------------------------------------------------------------------------------------------
	/** Get the list of AlertLevel
	 * @return the list of AlertLevel
	 */
	public List< Long > GetAlerts()
	{
		// Returns the live list, and changes made through it do not recompute NextAlert.
		return m_AlertLevel;
	}

	/**
	 * Clear all alerts
	 */
	public void ClearAlert()
	{
		this.m_AlertLevel.clear();
	}

	/**
	 * Assign an alert for a plan type with an Imsi code
	 */
	public void AddAlert( long alertbyte )
	{
		this.m_AlertLevel.add( alertbyte );
		updateNextAlert();
	}

	/**
	 * Remove an alert for a plan type with an Imsi code
	 */
	public void RemoveAlert( long alertbyte )
	{
		// Boxing selects remove(Object), so this removes the first equal level rather than an
		// index. Duplicates added by AddAlert need one call each.
		this.m_AlertLevel.remove(  Long.valueOf( alertbyte ));
		updateNextAlert();
	}

	/**
	 * Check for new data usage alerts
	 * @return new data usage level when the alert should raise, otherwize <tt> 0</tt>
	 */
	public long CheckAlert()
	{
		long alert = ( NextAlert );
		// Fires once usage exceeds the pending level. updateNextAlert then moves on to the next
		// higher level, so each level is reported only once while usage keeps rising. With no
		// level pending, NextAlert is 0 and the returned value stays 0.
		if( this.GetUsedTotal() > NextAlert )
		{
			updateNextAlert();
		}
		else
			alert = 0;

		return( alert );
	}
	/**
	 * Compute the next data alert level
	 */
	private void updateNextAlert()
	{
		long used = this.GetUsedTotal();
		if( LastAlert > used )
			LastAlert = 0;

		this.NextAlert = 0;
		for( Long alert : this.m_AlertLevel )
		{
			// Picks the smallest level strictly above current usage, and 0 means no pending level.
			// Example: levels 100, 500 and 200 with 150 used give 200.
			if( alert > used && ( alert < this.NextAlert || this.NextAlert == 0 ))
				NextAlert = alert;
		}
	}
	// --------------------------------------------------------------------------------------------------------------
	public Long getStartDateLong()
	{
		return( StartDate == null ? 0 : StartDate.getTime());
	}
	public Long getEndDateLong()
	{
		return( EndDate == null ? 0 : EndDate.getTime());
	}

	// --------------------------------------------------------------------------------------------------------------
	// Helper functions
	public static String GetDataString( long bytes, int NbDigit, int forcesuffixe )
	{
		final String[] SUFFIXES = { "B", "KB", "MB", "GB" };
		double start = 1.0f;
		double dBytes = bytes;
		boolean performed = false;
		StringBuffer sb = new StringBuffer();
		DecimalFormat df;

		// These formats use the default locale, so the decimal separator follows the device
		// language.
		if( NbDigit > 2 )
			df = new DecimalFormat( "##0.###" );
		else if( NbDigit == 2 )
			df = new DecimalFormat( "##0.##" );
		else if( NbDigit == 1 )
			df = new DecimalFormat( "##0.#" );
		else
			df = new DecimalFormat( "##0" );
		for( int i = 0; i < SUFFIXES.length; i++ )
		{
			// start is 1 on the first pass and 1024 afterwards, so dBytes is divided once per unit
			// step.
			dBytes /= start;
			// With forcesuffixe 0, the first unit whose value is below 900 is chosen, so 950 bytes
			// shows as "0.93 KB". A positive value forces that index, so bytes can never be
			// forced. Example: 1,500,000 bytes in auto mode with 2 digits gives 1464.84 KB, which
			// is not below 900, so the result is "1.43 MB".
			if(( forcesuffixe == 0 && dBytes < 900 ) || ( forcesuffixe > 0 && forcesuffixe == i ))
			{
				performed = true;
				sb.append( df.format( dBytes ));
				sb.append( " " );
				sb.append( SUFFIXES[ i ] );
				break;
			}
			start = 1024.0f;
		}
		// Reached when no unit matched, which includes a forcesuffixe above 3 or a negative one.
		// After four passes dBytes has been divided by 1024 three times.
		if( !performed )
		{
			// dBytes is in GB here
			sb.append( df.format( dBytes ));
			sb.append( " " );
			sb.append( SUFFIXES[ 3 ] );
		}
		return sb.toString();
	}

	/**
	 * Return the total usage for a plan type with an Imsi code
	 * @return Data Used in Bytes
	 */
	public long GetUsedTotal()
	{
		return UsedSync + UsedShared + UsedLocal;
	}
	/**
	 * Sum of synced and shared data usage, without local data usage
	 * @return long
	 */
	public long GetUsedTotalWithoutLocal()
	{
		return UsedSync + UsedShared;
	}

	/**
	 * Return the total usage within the allocation for a plan type with an Imsi code
	 * @return Percent used compared to data Alloted.
	 */
	public int GetUsedTotalPercent()
	{
		// Multiplies before dividing so the integer result keeps its precision. It truncates, and
		// it exceeds 100 once usage passes the allotment. Example: 750 of 1000 gives 75, and 1500
		// gives 150.
		return( Alloted > 0 ? ( int )( GetUsedTotal() * 100 / Alloted ) : 0 );
	}
	public int GetUsedTotalPercentWithoutLocal()
	{
		return( Alloted > 0 ? ( int )( GetUsedTotalWithoutLocal() * 100 / Alloted ) : 0 );
	}

	/**
	 * Return the total usage for a plan type with an Imsi code
	 * @return Total used in MB in string format, with no decimals (x MB)
	 */
	public String GetUsedTotalMBNoDecimalString()
	{
		return GetDataString( GetUsedTotal(), 0, 2 );
	}
	/**
	 * Return the total usage for a plan type with an Imsi code, without Local
	 * @return Total used in MB in string format, with no decimals (x MB)
	 */
	public String GetUsedTotalMBNoDecimalStringWithoutLocal()
	{
		return GetDataString( GetUsedTotalWithoutLocal(), 0, 2 );
	}
	/**
	 * Return the total usage for a plan type with an Imsi code
	 * @return Total used in MB in string format, with 2 decimals (x.yy MB)
	 */
	public String GetUsedTotalMBString()
	{
		return GetDataString( GetUsedTotal(), 2, 2 );
	}
	/**
	 * Return the total usage for a plan type with an Imsi code
	 * @return Total used in string format with an automatic unit, with 2 decimals
	 */
	// A revoir le nom de la fonction n'est pas explicite
	public String GetUsedTotalString()
	{
		return GetDataString( GetUsedTotal(), 2, 0 );
	}
	/**
	 * Return the remaining Data available (Alloted - Used) for a plan type with an Imsi code
	 * @return Available in MB, no decimals in string format (x MB)
	 */
	public String GetAvailableTotalMBNoDecimalString()
	{
		// Clamped at 0 so an overrun shows "0 MB" rather than a negative size.
		long available = Alloted - GetUsedTotal();
		if( available < 0 ) available = 0;
		return GetDataString( available, 0, 2 );
	}
	/**
	 * Return the remaining Data available (Alloted - Used) for a plan type with an Imsi code, without the local data usage.
	 * @return Available in MB, no decimals in string format (x MB)
	 */
	public String GetAvailableTotalMBNoDecimalStringWithoutLocal()
	{
		long available = Alloted - GetUsedTotalWithoutLocal();
		if( available < 0 ) available = 0;
		return GetDataString( available, 0, 2 );
	}
	/**
	 * Return the remaining Data available (Alloted - Used) for a plan type with an Imsi code
	 * @return Available in MB, 2 decimals in string format (x.yy MB)
	 */
	public String GetAvailableTotalMBString()
	{
		long available = Alloted - GetUsedTotal();
		if( available < 0 ) available = 0;
		return GetDataString( available, 2, 2 );
	}
	/**
	 * Return the Data available for a plan type with an Imsi code
	 * @return Alloted Data in string format with an automatic unit, no decimals
	 */
	public String GetAllotedString()
	{
		return GetDataString( Alloted, 0, 0 );
	}

	/**
	 *  Return the string representation of a long value in the given {@link DATA_UNIT}
	 *  @param bytes value in bytes
	 *  @param suffixe 0, 1, 2, 3 for Bytes, KB, MB, GB
	 *  @return the value without unit, <tt>"0"</tt> for negative input
	 */
	public static String GetDataWithoutUnitString( long bytes, int suffixe )
	{
		String s = "0"; // Default
		
		if( bytes < 0 || suffixe < 0 )
			return( s );
		
		double dBytes = bytes;
		StringBuffer sb = new StringBuffer();
		DecimalFormat df;
		// GB gets two decimals and smaller units get one. A suffixe above 3 is not rejected and
		// keeps dividing by 1024.
		if( suffixe == 3 ) 
			df = new DecimalFormat( "0.00" );
		else
			df = new DecimalFormat( "0.0" );

		dBytes /= Math.pow( 1024.0, suffixe );

		sb.append( df.format( dBytes ));
		
		return sb.toString();
	}
	
	/**
	 *  Return the total of SharedUsage
	 *  The usage is in bytes (1KB = 1024 Bytes), values are converted to the given <code>dataUnits</code> value.
	 *  The Returned string DON'T INCLUDES the businessunit such as MB, or KB
	 *   
	 *  @param dataUnits 0, 1, 2, 3 for Displaying Bytes (0), Kbytes (1), Mbytes (2), Gbytes (3)
	 */
	public String GetSharedUsageTotalWithoutUnitString( int dataUnits )
	{
		// This shared total includes local usage.
		long ltotalShareUsage = UsedShared + UsedLocal;

		return GetDataWithoutUnitString( ltotalShareUsage, dataUnits );
	}

	/**
	 *  Return the total of SharedUsage
	 *  The usage is in bytes (1KB = 1024 Bytes), values are converted to the given <code>dataUnits</code> value.
	 *  The Returned string include the business unit such as MB, or KB
	 *  @param dataUnits 0, 1, 2, 3 for Displaying Bytes (0), Kbytes (1), Mbytes (2), Gbytes (3)
	 */
	public String GetSharedUsageTotalWithUnitString( int dataUnits )
	{
		long ltotalShareUsage = UsedShared + UsedLocal;

		return GetDataString( ltotalShareUsage, 2, dataUnits );
	}
	
	public static String doubleToReadableWithUnits( double dValue, int suffixe )
	{
		final String[] SUFFIXES = { "B", "KB", "MB", "GB" };
		
		StringBuffer sb = new StringBuffer();
		DecimalFormat df;
		if( suffixe == 3 )
			df = new DecimalFormat( "0.00" );
		else
			df = new DecimalFormat( "0.0" );

		sb.append( df.format( dValue ));
		sb.append( " " );
		// A suffixe outside 0 to 3 throws ArrayIndexOutOfBoundsException.
		sb.append( SUFFIXES[ suffixe ] );
			
		return sb.toString();
	}
	
	public static Double bytesToDoubleWithoutUnitsxDigits( long bytes, int suffixe )
	{
		Double d = ( double )0 ;
		
		if( bytes < 0 || suffixe < 0 )
			return( d );
		
		double dBytes = bytes;

		dBytes /= Math.pow( 1024.0f, suffixe );

		DecimalFormat df;
		if( suffixe == 3 )
			df = new DecimalFormat( "0.00", new DecimalFormatSymbols( Locale.US ));
		else
			df = new DecimalFormat( "0.0", new DecimalFormatSymbols( Locale.US ));

		// The formatter is pinned to Locale.US so the rounded text always uses a dot.
		// Double.valueOf could not parse a comma separator from the default locale. Example:
		// 1,572,864 bytes at suffixe 2 gives "1.5" and then 1.5.
		d = Double.valueOf( df.format( dBytes )).doubleValue();
		
		return d;
	}
	
	/**
	 * dataUnits must be 0 to 3, because doubleToReadableWithUnits indexes SUFFIXES with it.
	 */
	public String GetGroupUsageTotalString( int dataUnits )
	{
		double dtotalShareUsage, dtotalUserUsage;
		
		/**
		 * Add all bytes for total Share + local traffic, {@link #UsedShared}
		 * Add bytes for the local user traffic
		 */
		dtotalShareUsage = bytesToDoubleWithoutUnitsxDigits( UsedShared + UsedLocal, dataUnits );
		dtotalUserUsage = bytesToDoubleWithoutUnitsxDigits( UsedSync + UsedLocal, dataUnits );
		
		// Both operands are rounded to the display unit before subtracting. Since local usage is
		// in both, the result is shared minus sync. Example in MB: 3 MB shared and 1 MB sync give
		// "2.0 MB" whatever the local usage, and a negative result becomes 0.
		double dtotalGroupUsage = ( dtotalShareUsage - dtotalUserUsage );
				
		if( dtotalGroupUsage < ( double )0 ) dtotalGroupUsage = ( double )0;
		
		return doubleToReadableWithUnits( dtotalGroupUsage, dataUnits );
	}
	// --------------------------------------------------------------------------------------------------------------
	// Sync Function
	// Just for local data usage
	public void AddDeltaUsed( Context context, long delta )
	{
		UsedLocal 		+= delta;
		DeltaSaved		+= delta;

		// Save data usage in batch
		long datenow = Calendar.getInstance().getTimeInMillis();
		// The first call only starts the timing window. The delta waits in DeltaSaved and is
		// written by a later call once a full UPDATE_DELTA_SAVE has passed.
		if( DeltaLastSaved == 0 )
		{
			DeltaLastSaved = datenow;
		}
		else if(( DeltaLastSaved + UPDATE_DELTA_SAVE ) <= datenow )
		{
			SQLiteDatabase db = UsageMeter.GetDataBase( context );
			// Each flush writes one row holding the sum of deltas since the last flush, stamped
			// with the flush time. ReSyncLocalUsage compares these stamps with the server date.
			db.execSQL( "INSERT INTO LocalUsed " +
					" (Imsi, Type, DateUsed,DataUsed)" +
					" VALUES  (?,?,?,?)",
					new String[]{ m_Imsi, String.valueOf( getPlanType().getValue()), String.valueOf( datenow ), String.valueOf( DeltaSaved )} );
			DeltaSaved 		= 0 ;
			DeltaLastSaved 	= datenow;
			db.close();
		}
	}

	/** Calculate and adjust deviation between Server data and Device time
	 */
	public void ReSyncLocalUsage( Context context, Date serverDate )
	{
		// UsedLocal ends up as the sum of LocalUsed rows logged after serverDate, and older rows
		// are deleted. Deltas still waiting in DeltaSaved are not counted.
		long tempUsedLocal = 0;
		SQLiteDatabase db = UsageMeter.GetDataBase( context );
		if (db == null) {
			Log.w("UsageMeterService", "ReSyncLocalUsage failed open Database");
			return;
		}
		try {

			// Calculate deviation between device time and server time
			long datenow = Calendar.getInstance().getTimeInMillis();
			long date_delta = 0;
			if( serverDate != null )
			{
			// Obtain delta value
			date_delta = Math.abs( datenow - serverDate.getTime());
			}
			Date date = new Date( datenow );

			DateFormat df = DateFormat.getDateTimeInstance();

			Log.d( "UsageMeterService", ( "ReSyncLocalUsage: " 	+
					"local:" + df.format( date ) 			+ " - " +
					"serv:" + ( serverDate == null ? "null" : df.format( serverDate ) )  	+ " - " +
					"delta: " + date_delta / 1000 + "min" ));

			// Delta above 2000 ms (only possible with a server date)
			if( date_delta > 2000 )
			{
				// Calculate real local data usage from server date
				Cursor c = db.rawQuery(
						"SELECT total(DataUsed) " +
								" FROM LocalUsed " +
								" WHERE Imsi=? AND Type=? AND DateUsed > ? " +
								" GROUP BY Imsi,Type ",
								new String[]{ m_Imsi, String.valueOf( getPlanType().getValue()), String.valueOf( serverDate.getTime()) } );
				// With GROUP BY, no matching rows means no result row, so tempUsedLocal stays 0.
				// total() returns a floating value, which is read back as a long.
				if( c.moveToFirst())
				{
					tempUsedLocal = c.getLong( 0 );
				}
				Log.d( "UsageMeterService", "ReSyncLocalUsage: founddata: " + tempUsedLocal );
				c.close();

				// Delete all data usage records up to the server date
				db.execSQL(
						"DELETE FROM LocalUsed " +
								" WHERE Imsi=? AND Type=? AND DateUsed <= ?",
								new String[]{ m_Imsi, String.valueOf( getPlanType().getValue()), String.valueOf( serverDate.getTime()) } );
			}
			else
			{
				// Small delta or no server date: delete all local data records of this plan
				Log.w( "UsageMeterService", "ReSyncLocalUsage delta less 2 minutes or serverDate is null" );

				// In this branch UsedLocal ends at 0.
				db.execSQL(
						"DELETE FROM LocalUsed " +
								" WHERE Imsi=? AND Type=?",
								new String[]{ m_Imsi, String.valueOf( getPlanType().getValue())} );
			}

			// Adjust Local data usage, taked from "LocalUsed" DB
			this.UsedLocal = tempUsedLocal;
		}
		finally {
			db.close();
		}
	}

	private static boolean IsColumnInTable( SQLiteDatabase db, String table, String column )
	{
		boolean  bExist = false;
		if( db == null || TextUtils.isEmpty( table ) || TextUtils.isEmpty( column ))
			return bExist;

		Cursor cursor = null;
		try
		{
			// Empty query, only used to read the column names
			cursor = db.rawQuery( "SELECT * FROM " + table + " LIMIT 0", null );
			if( cursor != null && cursor.getColumnIndex( column ) != -1 )
				bExist = true;
		}
		catch( Exception e )
		{
			Log.d( "UsageMeterService", e.toString());
			bExist = false;
		}
		finally
		{
			if( cursor != null )
				cursor.close();
		}
		return bExist;
	}

	/** Initialize SQL table for plan */
	public static void InitDB( SQLiteDatabase db )
	{
		try{
			db.execSQL( "CREATE TABLE IF NOT EXISTS UsagePlan ( " +
					" Imsi TEXT, " +
					" Type INTEGER, " +
					" IsSync INTEGER, " + //éclaircir le rôle de IsSync
					" IsPrepaid INTEGER,  " +
					" UsedSync INTEGER," +
					"UsedShared INTEGER," +
					"UsedLocal INTEGER," +
					" Alloted INTEGER," +
					" StackedSessions INTEGER,  " +
					" StartDate INTEGER," +
					" EndDate INTEGER, " +
					" BillDate INTEGER," +
					" BillDueDate INTEGER, " +
					" PlanCode TEXT," +
					" PlanCost TEXT, " +
					" PlanName TEXT, " +
					" PRIMARY KEY ( Imsi,Type) " +
					")" );

			// adapt old version
			if( !IsColumnInTable( db, "UsagePlan", "BillDate" ))
			{
				// Only tables created before these columns existed get the ALTER. Failures are
				// logged and ignored.
				try
				{
					db.execSQL( "ALTER TABLE UsagePlan ADD COLUMN BillDate INTEGER" );
				}
				catch( Exception e )
				{
					Log.d( "", "" );
				}
			}

			// adapt old version
			if( !IsColumnInTable( db, "UsagePlan", "BillDueDate" ))
			{
				try
				{
					db.execSQL( "ALTER TABLE UsagePlan ADD COLUMN BillDueDate INTEGER" );
				}
				catch( Exception e )
				{
					Log.d( "", "" );
				}
			}
			
			db.execSQL( "CREATE TABLE IF NOT EXISTS UsagePlanHistory ( " +
					" Imsi TEXT, " +
					" Type INTEGER," +
					" IsSync INTEGER, " +
					" IsPrepaid INTEGER,  " +
					" UsedSync INTEGER," +
					"UsedShared INTEGER," +
					"UsedLocal INTEGER," +
					" Alloted INTEGER," +
					" StackedSessions INTEGER,  " +
					" StartDate INTEGER," +
					" EndDate INTEGER, " +
					" BillDate INTEGER," +
					" BillDueDate INTEGER, " +
					" PlanCode TEXT," +
					" PlanCost TEXT, " +
					" PlanName TEXT, " +
					" Id INTEGER PRIMARY KEY AUTOINCREMENT " +
					")" );

			db.execSQL( "CREATE TABLE IF NOT EXISTS PlanAlert ( " +
					" Imsi TEXT," +
					" Type INTEGER, " +
					" Level INTEGER, " +
					" PRIMARY KEY ( Imsi,Type,Level) " +
					")" );

			db.execSQL( "CREATE TABLE IF NOT EXISTS LocalUsed ( " +
					" Imsi TEXT," +
					" Type INTEGER," +
					" DateUsed INTEGER," +
					" DataUsed INTEGER, " +
					" PRIMARY KEY ( Imsi,Type,DateUsed) " +
					")" );
		}
		catch( Exception e )
		{
			Log.d( "UsageMeterService", e.toString());
		}
	}

	/** Load plan from <tt>SQLiteDatabase</tt>. */
	public void LoadFromDB( SQLiteDatabase db )
	{
		// InitDB runs first so the tables and the added bill date columns exist before the select.
		InitDB( db );
		Cursor c = null;

		try
		{
			// Load plan itself
			c = db.rawQuery(
					"SELECT " +
							"IsPrepaid,UsedSync,UsedShared,UsedLocal," +
							"Alloted,StackedSessions," +
							"StartDate,EndDate,BillDate,BillDueDate," + 
							"PlanName,PlanCode,PlanCost " +
							"FROM UsagePlan " +
							" WHERE Imsi=? AND Type=? " ,
							new String[]{ m_Imsi, String.valueOf( getPlanType().getValue())} );
			// Without a stored row, the fields keep their current values.
			if( c.moveToFirst())
			{
				setCreditType( CREDIT_TYPE.fromValue( c.getInt( 0 ) ) );
				UsedSync 			= c.getLong( 1 );
				UsedShared 			= c.getLong( 2 );
				UsedLocal 			= c.getLong( 3 );
				Alloted 			= c.getLong( 4 );
				StackedSessions 	= c.getInt( 5 );
				// A 0 in a date column stands for no date, the same convention as
				// getStartDateLong.
				StartDate			= c.getLong( 6 ) == 0 ? null : new Date( c.getLong( 6 ) );
				EndDate 			= c.getLong( 7 ) == 0 ? null : new Date( c.getLong( 7 ) );
				BillDate 			= c.getLong( 8 ) == 0 ? null : new Date( c.getLong( 8 ) );
				BillDueDate 		= c.getLong( 9 ) == 0 ? null : new Date( c.getLong( 9 ) );

				Name 				= c.getString( 10 );
				PlanCode 			= c.getString( 11 );
				PlanCost 			= c.getString( 12 );
			}
			c.close();

			// Load list of assigned alerts
			c = db.rawQuery( "SELECT Level " +
					"FROM PlanAlert " +
					" WHERE Imsi=? AND Type=? " ,
					new String[]{ m_Imsi, String.valueOf( getPlanType().getValue())} );
			m_AlertLevel.clear();

			if( c != null )
			{
				if( c.moveToFirst())
				{
					do
					{
						// Alerts are added after the usage columns are read, so each AddAlert
						// computes NextAlert against the loaded usage.
						this.AddAlert( c.getLong( 0 ));
					}
					while( c.moveToNext());
				}
				c.close();
			}
		}
		catch( Exception e )
		{
			Log.d( "UsageMeterService", "Error : " + e.toString());
		}
		finally
		{
			if( c != null )
				c.close();
		}
	}

	/** Save UsagePlan to <tt>SQLiteDatabse</tt>. */
	public void SaveToDB( SQLiteDatabase db )
	{
		InitDB( db );

		// Deleting and then inserting replaces the single row for this Imsi and Type.
		db.execSQL( "DELETE FROM UsagePlan " +
				" WHERE Imsi=? AND Type=? " ,
				new String[]{ m_Imsi, String.valueOf( getPlanType().getValue())} );

		// Null dates are bound as empty strings. LoadFromDB reads them back with getLong as 0 and
		// turns them into null.
		String strStartDate 	= "";
		if( StartDate != null ) 	strStartDate 	= String.valueOf( StartDate.getTime());
		String strEndDate 		= "";
		if( EndDate != null ) 		strEndDate 		= String.valueOf( EndDate.getTime());
		String strBillDate 		= "";
		if( BillDate != null ) 		strBillDate 	= String.valueOf( BillDate.getTime());
		String strBillDueDate 	= "";
		if( BillDueDate != null ) 	strBillDueDate 	= String.valueOf( BillDueDate.getTime());

		// The IsPrepaid column holds the CREDIT_TYPE value (0 to 3), not a boolean.
		db.execSQL( "INSERT INTO UsagePlan " +
				" (Imsi, Type, IsPrepaid,UsedSync,UsedShared,UsedLocal," +
				"Alloted,StackedSessions," +
				"StartDate,EndDate,BillDate,BillDueDate," +
				"PlanName,PlanCode,PlanCost)" +
				" VALUES  (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
				new String[]{ m_Imsi, String.valueOf( getPlanType().getValue()), 
				Integer.valueOf( this.getCreditType().getValue() ).toString(), String.valueOf( UsedSync ), String.valueOf( UsedShared ),
				String.valueOf( UsedLocal ), String.valueOf( Alloted ), String.valueOf( StackedSessions ),
				strStartDate, strEndDate, strBillDate, strBillDueDate, Name, PlanCode, PlanCost} );

		db.execSQL( "DELETE FROM PlanAlert " +
				" WHERE Imsi=? AND Type=? " ,
				new String[]{ m_Imsi, String.valueOf( getPlanType().getValue())} );

		for( Long alert : this.m_AlertLevel )
		{
			db.execSQL( "INSERT INTO PlanAlert " +
					" (Imsi, Type, Level)" +
					" VALUES  (?,?,?)",
					new String[]{ m_Imsi, String.valueOf( getPlanType().getValue()), alert.toString()} );
		}
	}
	
	public enum PLAN_TYPE
	{
		UNKNOWN			( 0x00 ), /// <Plan available but type unknown
		DATA_NATIONAL 	( 0x01 ),  /// <Data Plan within National
		DATA_ROAMING 	( 0x02 ),  /// <Data Plan within International
		DATA_PARTNER 	( 0x03 ),  /// <Data Plan within a Partner country;
		PHONE_LOCAL 		( 0x0b ), /// <Voice Plan for voice call within National
		PHONE_ROAMING	( 0x0c ),  /// <Voice Plan for voice call within International
		PHONE_PARTNER 	( 0x0d ),  /// <Voice Plan for voice call within a Partner country;
		
		DATA_PROMOMODE_POSTPAID( 0x15 ),
		DATA_PROMOMODE_PREPAID(  0x16 ),
		OTHER( 0x7f ), /// < Other Plan 
		;
		
		int _type;
		
		private PLAN_TYPE( int type )
		{
			_type = type;
		}
		
		public int getValue()
		{
			return _type;
		}
		
		public static PLAN_TYPE fromValue( int val )
		{
			// Unknown values map to UNKNOWN rather than failing. The values match the deprecated
			// int constants, for example 0x16 is 22.
			for( PLAN_TYPE v : PLAN_TYPE.values())
			{
				if( v.getValue() == val )
					return v;
			}
			
			// if not found
			return PLAN_TYPE.UNKNOWN;
		}
	}
	
	public enum CREDIT_TYPE
	{
		UNKNOWN		( 0 ),  ///< Unknown
		PREPAID		( 1 ),  ///< Prepaid
		POSTPAID	( 2 ),  ///< Postpaid
		MIX			( 3 ), ///< may messed with credit type
		;
		
		CREDIT_TYPE( int cc )
		{
			_cc = cc;
		}
		
		public int getValue()
		{
			return _cc;
		}
			
		public static CREDIT_TYPE fromValue( int val )
		{
			for( CREDIT_TYPE v : CREDIT_TYPE.values())
			{
				if( v.getValue() == val )
					return v;
			}
			
			// if not found
			return CREDIT_TYPE.UNKNOWN;
		}
		int _cc;
	}
	
	public enum DATA_UNIT
	{
		BYTE( 0 ),
		KB( 1 ),
		MB( 2 ),
		GB( 3 )
		;
		
		DATA_UNIT( int du )
		{ 
			// The factor is 1024 to the power du: 1 for BYTE, 1,048,576 for MB and 1,073,741,824
			// for GB. Powers of two are exact in double, so the cast to long loses nothing.
			_du = ( long ) Math.pow( 1024.0f, du ); 
		}
		
		public long getFactor() 
		{
			return _du; 
		}
		
		long _du;
	}
	
}
