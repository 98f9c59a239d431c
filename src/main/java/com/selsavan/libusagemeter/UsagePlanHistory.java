/*
 * Holds a past billing plan as one row of the UsagePlanHistory table. It reuses the UsagePlan
 * fields but reads them from a cursor already on a row, in the column order that
 * UsageMeter.LoadPlansHistory selects, and saving inserts a new row instead of updating one.
 */
package com.selsavan.libusagemeter;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Date;

public class UsagePlanHistory extends UsagePlan
{
    public UsagePlanHistory( String Imsi, UsagePlan.PLAN_TYPE planType )
    {
        super( Imsi, planType );
    }

    @Deprecated
    public UsagePlanHistory( String Imsi, int planType )
    {
        super( Imsi, planType );
    }


    
    
    
    /**
     * Reads columns 2 to 14 by index; an error is logged and keeps the fields read so far.
     */
    public void LoadFromCursor( Cursor c )
    {
        try
        {
            setCreditType( UsagePlan.CREDIT_TYPE.fromValue( c.getInt( 2 ) ) );
            
            UsedSync                 = c.getLong( 3 );
            UsedShared               = c.getLong( 4 );
            UsedLocal                = c.getLong( 5 );
            Alloted                  = c.getLong( 6 );
             
            StackedSessions          = c.getInt ( 7 );
            
            // A stored 0 means no date; nulls are saved as empty text, which SQLite returns as 0
            // from getLong, so they load back as null.
            StartDate                = c.getLong( 8 ) == 0 ? null : new Date(c.getLong(8));
            EndDate                  = c.getLong( 9 ) == 0 ? null : new Date(c.getLong(9));
            BillDate                 = c.getLong(10) == 0 ? null : new Date(c.getLong(10));
            BillDueDate              = c.getLong(11) == 0 ? null : new Date(c.getLong(11));
            
            Name                     =c.getString( 12 );
            PlanCode                 =c.getString( 13 );
            PlanCost                 =c.getString( 14 );   
            
        }
        catch (Exception e)
        { 
            Log.d("UsageMeterService","Error : "+e.toString());
        }
    }

    /**
     * Only inserts; UsageMeter.SavePlansHistory deletes this IMSI's rows first, so the table holds
     * one row per history entry.
     */
    @Override
    public void SaveToDB( SQLiteDatabase db )
    {
        // Null dates become empty strings, which LoadFromCursor reads back as null.
        String  strStartDate        = StartDate == null ? "" : StartDate.getTime()+"";
        String  strEndDate          = EndDate == null ? "" : EndDate.getTime()+"";
        String  strBillDate         = BillDate == null ? "" : BillDate.getTime()+"";
        String  strBillDueDate      = BillDueDate == null ? "" : BillDueDate.getTime()+"";
       
        // Every value is bound as a string; m_Imsi is the inherited IMSI field, and the column
        // order matches the SELECT in UsageMeter.LoadPlansHistory.
        db.execSQL( "INSERT INTO UsagePlanHistory  (Imsi, Type, IsPrepaid,UsedSync,UsedShared,UsedLocal,Alloted,StackedSessions,StartDate,EndDate,BillDate,BillDueDate,PlanName,PlanCode,PlanCost) VALUES  (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
                   ,new String[] { m_Imsi
                                  ,getPlanType().getValue()+""
                                  ,getCreditType().getValue()+""
                                  ,UsedSync+""
                                  ,UsedShared+""
                                  ,UsedLocal+""
                                  ,Alloted+""
                                  ,StackedSessions+""
                                  ,strStartDate
                                  ,strEndDate
                                  ,strBillDate
                                  ,strBillDueDate
                                  ,Name
                                  ,PlanCode
                                  ,PlanCost
                }
        );
    }
}
