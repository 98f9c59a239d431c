/*
 * Holds one hotspot client's record: device name, IP and MAC address, an allowed flag, a usage
 * count and a data allowance. Only the device name and usage can change after construction.
 */
package com.selsavan.libmobilehotspot;

public class ClientHotSpot {

    // ////////////////////////////////////////////////////////////////////////////////////////////////////
    // * Private definitions
    // //////////////////////////////////////////////////////////////////////////////////////////////////

    private String m_strDeviceName = "";
    /**
     * These empty-string and zero defaults are always overwritten, since the only constructor
     * assigns every field.
     */
    private String m_strIpAddress = "";
    private String m_strMacAddress = "";
    private boolean m_bAllowed = false;
    private long m_iUsage = 0;
    /**
     * Stored beside the usage value, but this class never compares the two or enforces the limit.
     */
    private long m_dataAllowed = 0;

    // ////////////////////////////////////////////////////////////////////////////////////////////////////
    // * Constructor
    // //////////////////////////////////////////////////////////////////////////////////////////////////

    public ClientHotSpot(
            String strDeviceName,
            String strIpAddress,
            String strMacAddress,
            boolean bAllowed,
            long iUsage,
            long dataAllowed
    ) {
        // Arguments are stored as given with no null or range check, so a null name or address
        // replaces the "" default.
        m_strDeviceName = strDeviceName;
        m_strIpAddress = strIpAddress;
        m_strMacAddress = strMacAddress;
        m_bAllowed = bAllowed;
        m_iUsage = iUsage;
        m_dataAllowed = dataAllowed;
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////////
    // * Public functions
    // //////////////////////////////////////////////////////////////////////////////////////////////////

    public void SetDeviceName (String strDeviceName) {
        m_strDeviceName = strDeviceName;
    }

    public String GetDeviceName () {
        return m_strDeviceName;
    }

    public String GetIpAddress () {
        return m_strIpAddress;
    }

    public String GetMacAddress () {
        return m_strMacAddress;
    }

    public long GetUsage () {
        return m_iUsage;
    }

    public void SetUsage (long iUsage) {
        // Replaces the stored usage rather than adding to it, so callers must pass the running
        // total.
        m_iUsage = iUsage;
    }

    public boolean GetAllowed () {
        return m_bAllowed;
    }

    public long GetDataAllowed () {
        return m_dataAllowed;
    }

}
