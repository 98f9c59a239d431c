/*
 * Reads and edits iptables FORWARD rules through a root shell. GetIpTablesRules runs the listing
 * command through RunAsRoot and turns each numbered rule line into an IPTablesRules.
 * IsIpAddressAllowed scans that list, while AddDropRule and RemoveRule insert or delete a DROP
 * rule for a source address. Each call starts a new shell, and no state is kept between calls.
 */
package com.selsavan.libmobilehotspot;

import android.util.Log;

import com.selsavan.libcommon.network.HTTPRequestHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers over iptables FORWARD-chain rules, as returned by GetIpTablesRules. iptables runs
 * through the device's root shell, the setting "libmobilehotspot.su" (default "su").
 */
public class IPTablesHelper
{
	public static boolean IsIpAddressAllowed(String ip)
	{
		boolean bResult = true;
		
		List<IPTablesRules> tablesrules = GetIpTablesRules();
		Iterator<IPTablesRules> it = tablesrules.iterator();
		while (it.hasNext())
		{
			IPTablesRules rule = it.next();
			if (rule.GetIPSource().equalsIgnoreCase(ip) || rule.GetIPDestination().equalsIgnoreCase(ip))
			{
				if (rule.GetPolicy().equalsIgnoreCase("DROP"))
				{
					bResult = false;
				}
			}
		}
		
		return bResult;
	}
	
	public static void AddDropRule(String ip)
	{
		// -I puts the rule at the head of the chain, ahead of any ACCEPT rules already there.
		RunAsRoot("iptables -I FORWARD -s " + ip + " -j DROP");
	}
	
	public static void RemoveRule(String ip)
	{
		// iptables -D deletes only the first rule that matches this exact spec.
		RunAsRoot("iptables -D FORWARD -s " + ip + " -j DROP");
	}

	// Output of the command run by the root shell, or "" when it cannot run
	private static String RunAsRoot(String command)
	{
		try
		{
			// Error text is merged into the output, so it is parsed like listing lines and matches
			// no rule pattern.
			Process process = new ProcessBuilder(System.getProperty("libmobilehotspot.su", "su"), "-c", command).redirectErrorStream(true).start();
			String output = HTTPRequestHelper.ReadStream(process.getInputStream());
			process.waitFor();
			return output;
		}
		catch (Exception e)
		{
			Log.d("IPTablesHelper", "Root shell failed: " + e);
			return "";
		}
	}
	
	public static List<IPTablesRules> GetIpTablesRules()
	{
		List<IPTablesRules> tablesrules = new ArrayList<IPTablesRules>();
		
		String value = RunAsRoot("iptables -L FORWARD -n --line-numbers");
		
		Pattern pattern;
        Matcher matcher;
        
        String currentChain = "";
		
		// Now use regex to parse.
		// separate string line by line
		String[] lines = value.split("\n");
		for (int i = 0; i < lines.length; i++)
		{
			pattern = Pattern.compile("Chain *([A-Za-z]+)");
            matcher = pattern.matcher(lines[i]);
            if (matcher.find())
            {
				currentChain = matcher.group(1);
            }
            
            if (currentChain.compareToIgnoreCase("FORWARD") == 0)
            {
            	pattern = Pattern.compile("([0-9]+)\\s+([A-Za-z]+)\\s+([^\\s]+)\\s+([^\\s]+)\\s+([0-9/\\.]+)\\s+([0-9/\\.]+)\\s+");
				matcher = pattern.matcher(lines[i]);
				if (matcher.find())
				{
					IPTablesRules rule = new IPTablesRules(Integer.parseInt(matcher.group(1)), matcher.group(2), matcher.group(5), matcher.group(6));
					tablesrules.add(rule);
				}
            }


		}
		return tablesrules;
	}
}
