/*
 * Fills the UsageMeter with fixed demonstration data instead of contacting a server. It always
 * reports ready, so the base run() calls StartSync. StartSync stores four current plans and two
 * history entries, each running from now to one month later, and always reports success. None of
 * the base class's network or XML helpers are used.
 */
package com.selsavan.libusagemeter;

import com.selsavan.libusagemeter.UsagePlan.CREDIT_TYPE;
import com.selsavan.libusagemeter.UsagePlan.PLAN_TYPE;

import java.util.Calendar;
import java.util.Date;

public class UsageSyncVirtual extends UsageSync {

	// /////////////////////////////////////////////////
	// Constructors
	// /////////////////////////////////////////////////
	public UsageSyncVirtual(MainUsageService context) {
		super(context);
		
	}

	// /////////////////////////////////////////////////
	// Abstract methods Methods
	// /////////////////////////////////////////////////

	@Override
	protected boolean IsReadyForSync() {

		boolean ready = true;

		return ready;
	}

	@Override
	protected boolean IsEnableAutoNextCycle() {
		return true;
	}
	
	@Override
	protected boolean IsAutoLoadLastKnowSim() {

		return true;
	}
	
	@Override
	protected boolean StartSync() {

		// define different plan
		UsagePlan plan  =null;
		// For each plan type, the existing or new plan is fetched, filled in and stored again with
		// AddPlan.
		plan = m_Usage.GetOrCreatePlan(PLAN_TYPE.PHONE_LOCAL);
		plan.setCreditType(CREDIT_TYPE.MIX);
		plan.Alloted = 60L;
		plan.UsedSync = 20L;
		plan.StartDate = new Date();
		plan.EndDate = AddMonthToDate(plan.StartDate, 1);
		m_Usage.AddPlan(plan);
		
		plan = m_Usage.GetOrCreatePlan(PLAN_TYPE.PHONE_ROAMING);
		plan.setCreditType(CREDIT_TYPE.MIX);
		plan.Alloted = 30L;
		plan.UsedSync = 10L;
		plan.StartDate = new Date();
		plan.EndDate = AddMonthToDate(plan.StartDate, 1);
		m_Usage.AddPlan(plan);
	
		plan = m_Usage.GetOrCreatePlan(PLAN_TYPE.DATA_NATIONAL);
		plan.setCreditType(CREDIT_TYPE.POSTPAID);
		// 500*1024*1024 = 524288000 bytes allotted and 300*1024*1024 = 314572800 used, so this
		// demo plan shows 60% used.
		plan.Alloted = 500 * 1024 * 1024L;
		plan.UsedSync = 300 * 1024 * 1024L;
		plan.StartDate = new Date();
		plan.EndDate = AddMonthToDate(plan.StartDate, 1);
		plan.Name = "Demo Plan 500Mb";
		
		m_Usage.AddPlan(plan);
		
		plan = m_Usage.GetOrCreatePlan(PLAN_TYPE.DATA_ROAMING);
		plan.setCreditType(CREDIT_TYPE.POSTPAID);
		plan.Alloted = 1243154650L;
		plan.UsedSync = 12123314L;
		plan.StartDate = new Date();
		plan.EndDate = AddMonthToDate(plan.StartDate, 1);
		plan.Name = "Mundial Plan 120Mb";
		m_Usage.AddPlan(plan);
		
		m_Usage.ClearPlanHistory();
		UsagePlanHistory plan_history = new UsagePlanHistory(m_Usage.GetImsi(), PLAN_TYPE.DATA_NATIONAL);
		plan_history.Name = "Plan History 1";
		plan_history.Alloted = 1243154650L;
		plan_history.StartDate = new Date();
		// plan still points at the DATA_ROAMING plan set last, so the end date is one month after
		// that plan's StartDate.
		plan_history.EndDate = AddMonthToDate(plan.StartDate, 1);
		plan_history.PlanCode = "Reason 1";
		m_Usage.AddPlanHistory(plan_history);
		
		UsagePlanHistory plan_history1 = new UsagePlanHistory(m_Usage.GetImsi(), PLAN_TYPE.DATA_NATIONAL);
		plan_history1.Name = "Plan History 2";
		plan_history1.Alloted = 124315465L;
		plan_history1.StartDate = new Date();
		plan_history1.EndDate = AddMonthToDate(plan.StartDate, 1);
		plan_history1.PlanCode = "Reason 2";
		m_Usage.AddPlanHistory(plan_history1);
		
		return true;
	}

	// /////////////////////////////////////////////////
	// private/Protected Methods
	// /////////////////////////////////////////////////

	
	protected Date AddDayToDate(Date source, int nbday) {
		Calendar c = Calendar.getInstance();
		c.setTime(source);
		// Adding to DAY_OF_MONTH rolls into the next month or year; for example, the 30th of a
		// 30-day month plus 2 days is the 2nd of the next month.
		c.add(Calendar.DAY_OF_MONTH, nbday);
		return c.getTime();
	}

	/**
	 * Demo data raises no alerts.
	 */
	@Override
	public void SendAlertUsage(long threshold) {
		
	}
}
