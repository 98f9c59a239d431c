/*
 * Keeps the data-plan usage state for one SIM, keyed by its IMSI: a table of current plans with
 * one per plan type, a list of past plans, sync timestamps and a promo-mode state. The constructor
 * loads options, plans and history from an app-private SQLite database, then makes sure a national
 * and a roaming plan exist. SaveToDB writes the same state back by deleting this IMSI's rows and
 * inserting them again. Small settings live in three key/value tables keyed by IMSI and key, and
 * the promo mode lives in SharedPreferences. While a promo mode is active, national lookups return
 * a promo plan cloned from the national one.
 */
package com.selsavan.libusagemeter;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;

public class UsageMeter
{
    /**
     * Other SIMs' meters keyed by SimUid, held in memory only; a second put for the same SimUid
     * replaces the first.
     */
    Hashtable<String, UsageMeter> m_AttachedUsageInfo = new Hashtable<String, UsageMeter>();
    /**
     * Current plans keyed by PLAN_TYPE value, so there is at most one plan per type;
     * InitUsageMeterData replaces the whole table.
     */
    Hashtable<Integer, UsagePlan>     m_Plans;
    ArrayList<UsagePlanHistory>       m_PlansHistory;
    
    /**
     * Sync bookkeeping that SaveToDB stores as the options IS_SYNC, SYNC_DELAY, LAST_SYNC and
     * LAST_SYNC_SUCCESS, and that LoadFromDB reads back.
     */
    public boolean      IsSync          = false;
    public long         SyncDelay       = 0;
    public long         LastSync        = 0;
    public long         LastSyncSuccess = 0;
    
    /**
     * Promo modes are ordered: 0 is unavailable, 1 is available but off, and any value above 1
     * counts as activated in GetIsPromoModeActivated.
     */
    public static final int PROMO_MODE_UNAVAILABLE_PROMO_MODE   = 0;
    public static final int PROMO_MODE_DEACTIVATE_PROMO_MODE    = 1;
    
    public static final int PROMO_MODE_ACTIVATE_POSTPAID        = 11;
    public static final int PROMO_MODE_ACTIVATE_PREPAID         = 12;
    
    public static final int PROMO_MODE_ACTIVATE_MODE            = 13;
    public static final int PROMO_MODE_RESET_DATA_USED          = 14;
    
    public static final int PROMO_MODE_ACTIVATION_RUNNING_MODE  = 15;
    
    
    /**
     * Values returned by GetPlanType; they are separate from UsagePlan.PLAN_TYPE.
     */
    public static final int PLAN_TYPE_DATA              = 0;
    public static final int PLAN_TYPE_DATACONNECT       = 1;
    public static final int PLAN_TYPE_DATAPRO           = 2;
    public static final int PLAN_TYPE_DATAPLUS          = 3;
    public static final int PLAN_TYPE_DATACONNECT_PASS  = 4;
    
    /**
     * Marks m_PromoModeState as not yet read from SharedPreferences.
     */
    public static final int PROMO_MODE_UNKNOW           = -1;
    
    
    private Context         m_Context;
    private String          m_Imsi;
    /**
     * Cache of the promo mode: GetPromoMode fills it on first use and SetPromoMode writes through
     * to SharedPreferences.
     */
    private int             m_PromoModeState    = PROMO_MODE_UNKNOW;
    
    
    
    public UsageMeter( Context context, String imsi )
    {
        m_Context   = context;
        m_Imsi      = imsi;
        
        // Loads persisted state at once, so the Context must already be able to open the app's
        // private database.
        InitUsageMeterData( true );
    }
    
    /**
     * Resets every field and builds new collections; with LoadDataFromDb true the database then
     * overwrites them before the default plans are checked.
     */
    private void InitUsageMeterData( boolean LoadDataFromDb )
    {
        IsSync                      = false;
        SyncDelay                   = 0;
        LastSync                    = 0;
        LastSyncSuccess             = 0;
        // Makes the next GetPromoMode reread SharedPreferences instead of reusing the in-memory
        // value.
        m_PromoModeState            = PROMO_MODE_UNKNOW;
        m_Plans                     = new Hashtable<Integer, UsagePlan>();
        m_PlansHistory              = new ArrayList<UsagePlanHistory>();
        
        if( LoadDataFromDb ) LoadFromDB();
        
        // Make sure we always Have an Locally National and roaming entry
        UsagePlan plan;
        // Passing false skips promo substitution, so this finds the real national entry and never
        // creates a promo plan during init.
        plan = GetPlan( UsagePlan.PLAN_TYPE.DATA_NATIONAL, false );
        if( plan == null )
        {
            plan = new UsagePlan( m_Imsi, UsagePlan.PLAN_TYPE.DATA_NATIONAL );
            AddPlan( plan );
        }
        plan = GetPlan( UsagePlan.PLAN_TYPE.DATA_ROAMING, false );
        if( plan == null )
        {
            plan = new UsagePlan( m_Imsi, UsagePlan.PLAN_TYPE.DATA_ROAMING );
            AddPlan( plan );
        }
    }
    
    
    /*  
     * In case we have to clear all 
     */
    public void ResetAllData() 
    {
        // Skips the database read, leaving only the default national and roaming plans and an
        // empty history; the promo mode in SharedPreferences is left as it is.
        InitUsageMeterData( false );
        
        // Save all this in the Db 
        SaveToDB();
    }
    
    // Forces a new sync
    public void ResetSync()
    {
        // Clears sync state but keeps SyncDelay, then persists so the cleared values survive a
        // reload.
        IsSync              = false;
        LastSync            = 0;
        LastSyncSuccess     = 0;
        
        SaveToDB();
    }
    
    
    /**
     * A zero or negative SyncDelay falls back to 4 × 60 × 60 × 1000 = 14,400,000 ms; for example
     * SyncDelay 0 gives 14,400,000 and SyncDelay 60000 gives 60000.
     */
    public long getSyncDelay()
    {
        // Default 4 hour delay
        return SyncDelay <= 0 ? 4 * 60 * 60 * 1000 : SyncDelay;
    }
    
    /*
     * use it to override the default sync delay
     */
    public void setCustomSyncDelay( long delai )
    {
        // Held in memory until the next SaveToDB; a value of 0 or less brings back the default in
        // getSyncDelay.
        SyncDelay = delai;
    }

    public String GetImsi()
    {
        return m_Imsi;
    }
    
    
    /********************************************************************************
     * Sync/Last Sync Date
     ********************************************************************************/
    // Last sync
    public long GetLastSync()
    {
        return LastSync;
    }
    // Last  successful sync
    public long GetLastSyncSuccess()
    {
        return LastSyncSuccess;
    }
    public void ResetLastSyncDate()
    {
        // Changes memory only; nothing is written until SaveToDB runs.
        LastSync        = 0;
        LastSyncSuccess = 0;
    }

    
    /********************************************************************************
     * Promo Mode
     ********************************************************************************/
    public boolean GetIsPromoModeAvailable()
    {
        // True for any stored mode of 1 or more, which includes every activation mode.
        return GetPromoMode() >= PROMO_MODE_DEACTIVATE_PROMO_MODE;
    }
    public boolean GetIsPromoModeActivated()
    {
        // Strictly above 1, so mode 1 counts as available but not activated.
        return GetPromoMode() > PROMO_MODE_DEACTIVATE_PROMO_MODE;
    }
    public void SetPromoModeAvailable( boolean IsPromoModeAvailable )
    {
    	// Enabling only moves an unavailable SIM to mode 1, so a mode that is already available or
    	// active is kept; disabling always forces mode 0.
    	if( IsPromoModeAvailable && !GetIsPromoModeAvailable() )
    	{
    		SetPromoMode(PROMO_MODE_DEACTIVATE_PROMO_MODE);
    	}
    	else if( !IsPromoModeAvailable )
    	{
    		SetPromoMode(PROMO_MODE_UNAVAILABLE_PROMO_MODE);
    	}
    }
    public synchronized int GetPromoMode()
    {
		// Lazy load: the preference key is "mode" followed by the IMSI, and a missing key gives
		// unavailable (0).
		if( m_PromoModeState == PROMO_MODE_UNKNOW )
		{
            SharedPreferences sp = m_Context.getSharedPreferences("promomode_pref", Context.MODE_PRIVATE );
            m_PromoModeState = sp.getInt("mode"+m_Imsi, PROMO_MODE_UNAVAILABLE_PROMO_MODE);
		}
		return m_PromoModeState;
    }
    public synchronized void SetPromoMode( int State )
    {
        // The cache is set before the write, so readers see the new mode whatever commit returns;
        // commit writes synchronously.
        m_PromoModeState = State;
        
        SharedPreferences sp     = m_Context.getSharedPreferences("promomode_pref", Context.MODE_PRIVATE );
        SharedPreferences.Editor editor = sp.edit();
        
        editor.putInt( "mode"+m_Imsi, State );
        
        editor.commit();
    }
    
    /**
     * Maps the stored IMEIType and accountSubType options to a PLAN_TYPE_* value. An IMEIType
     * containing T wins over M or P; M or P gives DATAPRO only when dataUnits is 3, otherwise
     * DATAPLUS; an accountSubType containing P then overrides all of these. Example: IMEIType
     * "MP", no subtype and dataUnits 3 give DATAPRO; the same with subtype "P" gives
     * DATACONNECT_PASS; with nothing stored the result is DATA.
     */
    public synchronized int GetPlanType(int dataUnits)
    {
    	int PlanType = PLAN_TYPE_DATA;
    	
    	// Each option read opens and closes its own database handle.
    	String imeiType = GetOptionString("IMEIType", "");
    	String Accsubtype = GetOptionString("accountSubType", "");
        if( imeiType != null && imeiType.length() > 0 ) 
        {
            if( imeiType.contains( "T" ) )
                    PlanType = PLAN_TYPE_DATACONNECT;
            else
            if( imeiType.contains( "M" ) || imeiType.contains( "P" ) ) 
            {
                    if ( dataUnits == 3 )
                            PlanType = PLAN_TYPE_DATAPRO;
                    else
                            PlanType = PLAN_TYPE_DATAPLUS;
            }
        }
        
        if( Accsubtype != null && Accsubtype.length() > 0 )
        {
        	if ( Accsubtype.contains( "P" ) )
        		PlanType = PLAN_TYPE_DATACONNECT_PASS;
        }
           
        
        return PlanType;
    }
    
    public String getImeiType()
    {
    	return GetOptionString("IMEIType", "");
    }
    
    public void clearStatistics()
    {
        // Zeroes only the locally counted usage of each plan in memory; the database keeps the old
        // values until SaveToDB.
        Enumeration<UsagePlan> plans    = m_Plans.elements();

        while (plans.hasMoreElements())
        {
            UsagePlan plan = plans.nextElement();
            plan.UsedLocal = 0;
        }
    }
    
    /** Clear all server statistics data. */
    public void clearServerStatistics()
    {        
        // Drops every plan, promo plans included, then adds back the two default plans; history,
        // SyncDelay and LastSyncSuccess are left unchanged.
        m_Plans.clear();
        
        UsagePlan plan = new UsagePlan(m_Imsi, UsagePlan.PLAN_TYPE.DATA_NATIONAL );
        AddPlan( plan );
        
        plan = new UsagePlan( m_Imsi, UsagePlan.PLAN_TYPE.DATA_ROAMING );
        AddPlan( plan );

        LastSync    = 0;
        IsSync      = false;
        
        SaveToDB();
    }

    /********************************************************************************
     * Bill Cycle
     ********************************************************************************/
    public void ChangeNextBillCycleIfNeed()
    {
        // Uses the promo-aware lookup, so while a promo mode is active the promo plan's end date
        // decides the rollover. Returns early when the end date is missing, is 0 or less, or has
        // not passed yet.
        UsagePlan plan = GetPlan( UsagePlan.PLAN_TYPE.DATA_NATIONAL );
        if( plan == null 
            || plan.EndDate == null 
            || plan.EndDate.getTime() <= 0 
            || plan.EndDate.getTime() >= Calendar.getInstance().getTimeInMillis() 
            ) return;
        
        // Current cycle has ended, move to the next one
        NextCyclePlan();
    }
    
    /**
     * Moves each postpaid plan that has an end date forward by one calendar month and recounts its
     * local usage. One call advances one month only, so an end date several months back needs
     * repeated calls. Calendar clamps the day, so an end on the 31st lands on the last day of a
     * shorter month.
     */
    private void NextCyclePlan()
    {
        Enumeration<UsagePlan> plans    = m_Plans.elements();
        
        while (plans.hasMoreElements()) 
        {
            UsagePlan plan = plans.nextElement();
            // Prepaid plans and plans without an end date keep their dates.
            if( plan.isPrepaid() || plan.EndDate == null ) continue;
            
            Calendar cal = Calendar.getInstance();
            cal.setTime( plan.EndDate );
            cal.add( Calendar.MONTH, 1 ); 
            plan.EndDate = cal.getTime();   
            
            plan.ReSyncLocalUsage( m_Context, null ); 
        }
    }

    /********************************************************************************
     * Local Plans 
     ********************************************************************************/
    public void AddPlan( UsagePlan plan )
    {
        // Keyed by plan type, so adding a second plan of the same type replaces the first.
        m_Plans.put( plan.getPlanType().getValue(), plan );
    }
    public UsagePlan GetPlan( int PlanType )
    {
        return GetPlan( UsagePlan.PLAN_TYPE.fromValue( PlanType ) );
    }
    /**
     * Promo-aware lookup that also logs the plan it found.
     */
    public UsagePlan GetPlan( UsagePlan.PLAN_TYPE PlanType )
    {
        UsagePlan plan = GetPlan( PlanType, true );
        
        // Debug 
        UsagePlan.toLog( "UsageMeter:GetPlan", plan );
        
        return plan;
    }
    public UsagePlan GetPlan( int PlanType, boolean GetPromoModeIfActivated )
    {
        return GetPlan( UsagePlan.PLAN_TYPE.fromValue( PlanType ), GetPromoModeIfActivated );
    }
    /**
     * Only the national type is redirected: under ACTIVATE_POSTPAID or ACTIVATE_PREPAID it returns
     * the matching promo plan. Other promo modes and other types fall through to the plain lookup,
     * which returns null when the type is absent.
     */
    public UsagePlan GetPlan( UsagePlan.PLAN_TYPE PlanType, boolean GetPromoModeIfActivated )
    {
        UsagePlan plan;
        if( GetPromoModeIfActivated && PlanType == UsagePlan.PLAN_TYPE.DATA_NATIONAL )
        {
            if( GetPromoMode() == PROMO_MODE_ACTIVATE_POSTPAID )
            {
                plan    = m_Plans.get( UsagePlan.PLAN_TYPE.DATA_PROMOMODE_POSTPAID.getValue() );
                if( plan == null )
                {
                    // create a POSTPAID promo mode
                    plan = m_Plans.get(UsagePlan.PLAN_TYPE.DATA_NATIONAL.getValue()).Clone();
                    // The clone keeps the national plan's fields; only type, credit type and
                    // allowance change before it is stored, so later calls find it in m_Plans.
                    plan.setPlanType( UsagePlan.PLAN_TYPE.DATA_PROMOMODE_POSTPAID );
                    plan.setCreditType( UsagePlan.CREDIT_TYPE.POSTPAID   );
                    // 5 × 1,073,741,824 bytes = 5,368,709,120.
                    plan.Alloted = 5368709120L; // 5GIG
                    
                    AddPlan( plan );
                }
                return plan;
            }
            else
            if( GetPromoMode() == PROMO_MODE_ACTIVATE_PREPAID )
            {
                plan    = m_Plans.get( UsagePlan.PLAN_TYPE.DATA_PROMOMODE_PREPAID.getValue() );
                if( plan == null )
                {
                    // create a Prepaid promo mode
                    plan = m_Plans.get(UsagePlan.PLAN_TYPE.DATA_NATIONAL.getValue()).Clone();
                    plan.setPlanType( UsagePlan.PLAN_TYPE.DATA_PROMOMODE_PREPAID );
                    plan.setCreditType( UsagePlan.CREDIT_TYPE.PREPAID      );
                    // 3 × 1,073,741,824 bytes = 3,221,225,472.
                    plan.Alloted = 3221225472L;// 3GIG
                    
                    AddPlan( plan );
                }
                return plan;
            }
        }
        
        plan = m_Plans.get( PlanType.getValue() );
        return plan;
    }
    
    /**
     * Creates a postpaid plan with no allowance when the type is missing.
     */
    public UsagePlan GetOrCreatePlan( int PlanType )
    {
        return GetOrCreatePlan( PlanType, 0, false );
    }
    
    
    public UsagePlan GetOrCreatePlan( UsagePlan.PLAN_TYPE PlanType )
    {
        return GetOrCreatePlan( PlanType, 0, UsagePlan.CREDIT_TYPE.POSTPAID   );
    }
    public UsagePlan GetOrCreatePlan( int PlanType, long alloted, boolean IsPrepaid )
    {
        return GetOrCreatePlan( UsagePlan.PLAN_TYPE.fromValue( PlanType ), alloted, IsPrepaid ? UsagePlan.CREDIT_TYPE.PREPAID : UsagePlan.CREDIT_TYPE.POSTPAID );
    }
    /**
     * alloted and CreditType apply only when a new plan is created; an existing plan is returned
     * unchanged.
     */
    public UsagePlan GetOrCreatePlan( UsagePlan.PLAN_TYPE PlanType, long alloted, UsagePlan.CREDIT_TYPE CreditType )
    {
        UsagePlan plan;
        plan = m_Plans.get( PlanType.getValue() );
        if( plan == null )
        {
            plan = new UsagePlan(m_Imsi, PlanType );
            plan.setCreditType( CreditType );
            plan.Alloted = alloted; 
            
            AddPlan( plan );
        }
        return plan;
    }    
    @SuppressWarnings("unchecked")
    public Hashtable<Integer, UsagePlan> GetPlans()
    {
        try{
            // Hashtable.clone is shallow: callers may add or remove entries, but the UsagePlan
            // objects are shared with this meter.
            return (Hashtable<Integer, UsagePlan>) m_Plans.clone();
        }catch( Exception e ){
            Log.d("UsageMeterService", "Can't Cast GetPlans"+e.toString() );    
        }
        // Reached only when clone throws, and callers then get null.
        return null;
    }


    /********************************************************************************
     * History Plans 
     ********************************************************************************/
    public void ClearPlanHistory()
    {
        // History changes stay in memory until SaveToDB rewrites the UsagePlanHistory rows.
        m_PlansHistory.clear();
    }
    public void AddPlanHistory( UsagePlanHistory plan )
    {
        m_PlansHistory.add( plan );
    }
    @SuppressWarnings("unchecked")
    public ArrayList<UsagePlanHistory> GetPlanHistory()
    {
        try{
            // Shallow copy, as in GetPlans: the list is new but its entries are shared.
            return (ArrayList<UsagePlanHistory>) m_PlansHistory.clone();
        }catch( Exception e ){
            Log.d("UsageMeterService", "Can't Cast GetPlans History"+e.toString() );    
        }
        return null;
    }



    /********************************************************************************
     * Plans for other Sim attached to this one.
     ********************************************************************************/
    public void AddAttachedSimUsage( String SimUid, UsageMeter PlansInfo )
    {
        m_AttachedUsageInfo.put( SimUid, PlansInfo );
    }
    public UsageMeter GetAttachedSimUsage( String SimUid )
    {
        return m_AttachedUsageInfo.get( SimUid );
    }
    
    
    /********************************************************************************
     * Options
     ********************************************************************************/
    public synchronized void AddOption( String key, boolean Enable )
    {
        // Acts as an upsert on the (Imsi, Key) primary key by deleting the old row and inserting a
        // fresh one, with booleans stored as 1 or 0. Errors are logged and the handle is closed in
        // every case.
        SQLiteDatabase db = GetDataBase(m_Context);
        try{
            db.execSQL("DELETE FROM OptionBool WHERE Imsi=? AND Key=?", new String[] { m_Imsi, key } );
            db.execSQL("INSERT INTO OptionBool (Imsi, Key, Value) VALUES  (?,?,?)", new String[] { m_Imsi, key, Enable ? "1" : "0" } );
        }
        catch (Exception e)
        { 
            Log.d("UsageMeterService","AddOptionBoolean Error : "+e.toString());
        }
        finally
        {
            db.close();
        }
    }
    
    public synchronized void AddOption( String key, Long value )
    {
        SQLiteDatabase db = GetDataBase(m_Context);
        try{
            db.execSQL("DELETE FROM OptionInt WHERE Imsi=? AND Key=?", new String[] { m_Imsi, key } );
            // Stored as decimal text, which SQLite converts through the column's INTEGER affinity.
            db.execSQL("INSERT INTO OptionInt (Imsi, Key, Value) VALUES  (?,?,?)", new String[] { m_Imsi, key, value.toString() } );
        }
        catch (Exception e)
        { 
            Log.d("UsageMeterService","AddOptionInt Error : "+e.toString());
        }
        finally
        {
            db.close();
        }
    }
    
    public synchronized void AddOption( String key, String value )
    {
        SQLiteDatabase db = GetDataBase(m_Context);
        try{
            db.execSQL("DELETE FROM OptionString WHERE Imsi=? AND Key=?", new String[] { m_Imsi, key } );
            db.execSQL("INSERT INTO OptionString (Imsi, Key, Value) VALUES  (?,?,?)", new String[] { m_Imsi, key, value.toString() } );
        }
        catch (Exception e)
        { 
            Log.d("UsageMeterService","AddOptionString Error : "+e.toString());
        }
        finally
        {
            db.close();
        }
    }
    
    public synchronized boolean GetOptionBool( String key, boolean DefaultValue )
    {
        boolean bRet         = DefaultValue;
        SQLiteDatabase db   = GetDataBase(m_Context);
        try{
            // The (Imsi, Key) primary key lets at most one row match; any stored value other than
            // 1 reads as false, and a missing row or an error returns DefaultValue.
            Cursor c = db.rawQuery("SELECT Key,Value FROM OptionBool WHERE Imsi = ? AND Key = ? ", new String[] { m_Imsi, key } );
            if(c != null)
            {
                if(c.moveToFirst()) bRet = c.getInt(1) == 1 ? true : false;
                c.close();
            }
        }
        catch (Exception e)
        { 
            Log.d("UsageMeterService","GetOptionBool Error : "+e.toString());
        }
        finally
        {
            db.close();
        }
        return bRet; 
    }
    
    public synchronized long GetOptionInt( String key, long DefaultValue )
    {
        long lRet           = DefaultValue;
        SQLiteDatabase db   = GetDataBase(m_Context);
        try{
            Cursor c = db.rawQuery("SELECT Key,Value FROM OptionInt WHERE Imsi = ? AND Key = ? ", new String[] { m_Imsi, key } );
            if(c != null)
            {
                // Column 1 is Value; column 0 (Key) is selected but not read.
                if(c.moveToFirst()) lRet = c.getLong(1);
                c.close();
            }
        }
        catch (Exception e)
        { 
            Log.d("UsageMeterService","GetOptionInt Error : "+e.toString());
        }
        finally
        {
            db.close();
        }
        return lRet;
    }
    
    public synchronized String GetOptionString( String key, String DefaultValue )
    {
        String strRet        = DefaultValue;
        SQLiteDatabase db   = GetDataBase(m_Context);
        try{
            Cursor c = db.rawQuery("SELECT Key,Value FROM OptionString WHERE Imsi = ? AND Key = ? ", new String[] { m_Imsi, key } );
            if(c != null)
            {
                // A stored SQL NULL comes back as null rather than DefaultValue.
                if(c.moveToFirst()) strRet = c.getString(1);
                c.close();
            }
        }
        catch (Exception e)
        { 
            Log.d("UsageMeterService","GetOptionString Error : "+e.toString());
        }
        finally
        {
            db.close();
        }
        return strRet;
    }
    
    public void RemoveOption( String key )
    {
        // Deletes the key from all three option tables, whatever type it was saved with.
        SQLiteDatabase db = GetDataBase(m_Context);
        try{
            db.execSQL("DELETE FROM OptionBool WHERE Imsi=? AND Key=?", new String[] { m_Imsi, key } );
            db.execSQL("DELETE FROM OptionInt WHERE Imsi=? AND Key=?", new String[] { m_Imsi, key } );
            db.execSQL("DELETE FROM OptionString WHERE Imsi=? AND Key=?", new String[] { m_Imsi, key } );
            
        }
        catch (Exception e)
        { 
            Log.d("UsageMeterService","RemoveOption Error : "+e.toString());
        }
        finally
        {
            db.close();
        }
    }
    
    /**
     * Opens or creates the app-private database file; failures are swallowed, so callers get
     * either an open handle they must close or null.
     */
    public static SQLiteDatabase GetDataBase(Context activity)
    {
        SQLiteDatabase db = null;
        try{
            db = activity.openOrCreateDatabase( "usageMeterDatabase", Context.MODE_PRIVATE, null);
        }
        catch (Exception e)
        { 
            
        } 
        return db;
    }
    
    /**
     * Creates the option tables if they are missing and lets UsagePlan.InitDB prepare its own
     * schema, then returns the open handle for the caller to close, or null if a step fails.
     */
    private synchronized SQLiteDatabase InitDB()
    {
        SQLiteDatabase db = null;
        try{
            db = GetDataBase(m_Context);
            db.execSQL("CREATE TABLE IF NOT EXISTS OptionBool (Imsi TEXT, Key TEXT, Value INTEGER,  PRIMARY KEY ( Imsi,Key) )");
            db.execSQL("CREATE TABLE IF NOT EXISTS OptionInt (Imsi TEXT, Key TEXT, Value INTEGER,  PRIMARY KEY ( Imsi,Key) )");
            db.execSQL("CREATE TABLE IF NOT EXISTS OptionString (Imsi TEXT, Key TEXT, Value TEXT,  PRIMARY KEY ( Imsi,Key) )");
            db.execSQL("CREATE TABLE IF NOT EXISTS AttachedUsageInfo (Imsi TEXT, SubImsi TEXT,  PRIMARY KEY ( Imsi,SubImsi) )");
            
            UsagePlan.InitDB( db );
            
        }
        catch (Exception e)
        { 
            db = null;
        }
        return db;
    }

    private synchronized void LoadFromDB()
    {
        SQLiteDatabase db = InitDB();
        
        Log.d("UsageMeterService","Load Usage DB");
        if( db != null )
        {
            try
            {
                // Sync values come from the option tables, each through its own handle, before
                // plans and history are read through db; missing options default to 0 or false.
                LastSyncSuccess     = GetOptionInt ( "LAST_SYNC_SUCCESS", 0 );
                LastSync            = GetOptionInt ( "LAST_SYNC", 0  );
                SyncDelay           = GetOptionInt ( "SYNC_DELAY", 0  );
                IsSync              = GetOptionBool( "IS_SYNC", false );
                
                // Plans are read before history; an error in either is logged and keeps whatever
                // was already loaded.
                LoadPlans       ( db );
                LoadPlansHistory( db );
            }
            catch (Exception e)
            { 
                Log.d("UsageMeterService","Error LoadFromDB : "+e.toString());
            }
            finally
            {
                db.close();
            }
        }
    }
    
    private synchronized void LoadPlans( SQLiteDatabase db )
    {
        // Rebuilds the table from the database; this query supplies only IMSI and type, and each
        // plan reads its other columns itself.
        m_Plans.clear();
        Cursor c = null;
        try{
            c = db.rawQuery("SELECT Imsi,Type FROM UsagePlan WHERE Imsi=? ", new String[] { m_Imsi } );
        }
        catch (Exception e)
        { 
            Log.d("UsageMeterService","Error : "+e.toString());
        }
        
        if(c != null)
        {
           if(c.moveToFirst())
           {
               do
               {
                  String Uid         = c.getString(0);
                  // The integer type is turned into text and parsed back, giving the stored
                  // PLAN_TYPE value.
                  String strType     = c.getInt(1)+"";
                  UsagePlan.PLAN_TYPE planType = UsagePlan.PLAN_TYPE.fromValue( Integer.parseInt( strType ) );
                  
                  UsagePlan plan = new UsagePlan( Uid, planType );
                  plan.LoadFromDB( db );
                  
                  // AddPlan keys by type, so of two rows with the same type, the last one read is
                  // kept.
                  AddPlan( plan );
               }while(c.moveToNext());
           }
           c.close();
        }
    }

    private synchronized void LoadPlansHistory( SQLiteDatabase db )
    {
        m_PlansHistory.clear();
        Cursor c = null;
        try{
            // Column order must match the indexes read in UsagePlanHistory.LoadFromCursor, from
            // IsPrepaid at 2 through PlanCost at 14.
            c = db.rawQuery("SELECT Imsi,Type,IsPrepaid,UsedSync,UsedShared,UsedLocal,Alloted,StackedSessions,StartDate,EndDate,BillDate,BillDueDate,PlanName,PlanCode,PlanCost FROM UsagePlanHistory WHERE Imsi=? ", new String[] { m_Imsi } );
        }
        catch (Exception e)
        { 
            Log.d("UsageMeterService","Error : "+e.toString());
        }
        
        if(c != null)
        {
           if(c.moveToFirst())
           {
               do
               {
                  String Uid         = c.getString(0);
                  String strType     = c.getInt(1)+"";
                  UsagePlan.PLAN_TYPE planType = UsagePlan.PLAN_TYPE.fromValue( Integer.parseInt( strType ) );
                  
                  UsagePlanHistory plan = new UsagePlanHistory( Uid, planType );
                  plan.LoadFromCursor( c );
                  
                  AddPlanHistory( plan );
               }while(c.moveToNext());
           }
           c.close();
        }
    }
    

    /**
     * Writes the sync options first, then replaces this IMSI's plan rows and then its history
     * rows.
     */
    public synchronized void SaveToDB()
    {
        SQLiteDatabase db = InitDB();
        
        Log.d("UsageMeterService","Save Usage DB");
        if( db != null )
        {
            try
            {
                // Each AddOption opens and closes its own handle while db stays open for the plan
                // writes.
                AddOption( "SYNC_DELAY", SyncDelay );
                AddOption( "LAST_SYNC", LastSync );
                AddOption( "LAST_SYNC_SUCCESS", LastSyncSuccess );
                AddOption( "IS_SYNC", IsSync  );
                
                SavePlans       ( db );
                SavePlansHistory( db );
            }
            catch (Exception e)
            { 
                Log.d("UsageMeterService","Error SaveToDB : "+e.toString());
            }
            finally
            {
                db.close();
            }
        }
    }
    
    private synchronized void SavePlans( SQLiteDatabase db )
    {
        UsagePlan.InitDB( db );
        
        // Delete-then-insert means plans removed from m_Plans also leave the table.
        db.execSQL("DELETE FROM UsagePlan  WHERE Imsi=? ", new String[] { m_Imsi } );
        
        Enumeration<UsagePlan> plans    = m_Plans.elements();
        for ( ; plans.hasMoreElements() ; ) 
        {
            UsagePlan value = plans.nextElement();
            value.SaveToDB( db );
        }
     
    }

    private synchronized void SavePlansHistory( SQLiteDatabase db )
    {
        // Clears this IMSI's rows and writes history in list order, so the table mirrors
        // m_PlansHistory.
        db.execSQL("DELETE FROM UsagePlanHistory  WHERE Imsi=? ", new String[] { m_Imsi } );
        
        for (int i = 0; i < m_PlansHistory.size() ; i++) 
        {
            UsagePlanHistory value = m_PlansHistory.get( i ); 
            value.SaveToDB( db );
        }
    }
}
