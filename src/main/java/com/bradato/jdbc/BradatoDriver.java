package com.bradato.jdbc;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

import org.teiid.jdbc.ConnectionImpl;
import org.teiid.jdbc.TeiidDriver;

/**
 * This class implements the AIE JDBC driver for use by client applications to access and search an AIE system in the context of standard
 * JDBC operations and constructs. The BradatoDriver implementation extends the TeiidDriver class.
 * 
 * @see org.teiid.jdbc.TeiidDriver
 *
 */
public class BradatoDriver extends TeiidDriver {
    
    private static final String DRIVER_DEBUG_PROPERTY = "aie.drvr.dbg";
    private static final String REPLACE_FIRST_PARAM = "jdbc\\:bradato\\:";
    private static final String REPLACE_WITH_PARAM = "jdbc:teiid:";
    private static final String MASK_URL_PASSWORD_PARAM = "(?i)(^jdbc:\\w+:[^:@;]*:)[^@;]*|(;password=)[^;]*";
    
    private boolean isDrvrDebug = false;
    
    static {
        try{
            // Register one instance so that DriverManager hands jdbc:bradato: URLs to this driver.
            DriverManager.registerDriver(new BradatoDriver());
        }catch(SQLException e){
            System.err.println("BradatoDriver : registration failed : " + e.getMessage());
        }
    }
    
    /**
     * Rewrite an bradato JDBC url prefix into the teiid prefix expected by the parent driver.
     */
    private String makeTeiidUrl(String inUrl){
        if(inUrl != null){
            if(isDrvrDebug) {
                System.err.println(String.format("replace <<%s>> with <<%s>>, inUrl : <<%s>>", 
                        REPLACE_FIRST_PARAM, REPLACE_WITH_PARAM, maskUrl(inUrl)));
            }
            // A null URL is returned unchanged and passed on to the parent as null.
            inUrl = inUrl.replaceFirst(REPLACE_FIRST_PARAM, REPLACE_WITH_PARAM);
        }        
        return inUrl;
    }
    
    /**
     * Mask a password in the url, given as user:password@ or as ;password=, for the debug lines.
     */
    private static String maskUrl(String url){
        return (url == null) ? null : url.replaceAll(MASK_URL_PASSWORD_PARAM, "$1$2****");
    }
    
    /**
     * Parse a string (expected to be 'true" or "false"). Avoid exceptions. The string
     * is expected to come from the property map that is passed to the driver connect method.
     * @param f string to be parsed
     * @return result of parsing the boolean string, false otherwise
     */    
    private final boolean parseDebugFlag(final String f){
        if(f == null) return false;
        boolean retVal = false;
        try{                
            // Only a case-insensitive "true" yields true; any other text yields false.
            retVal = Boolean.parseBoolean(f);
        }catch(Throwable tbl){
            // no-op--
        }
        return retVal;
    }

    /**
     * Allows implementation specific options to be passed into the database protocol via the JDBC properties
     * object passed in by the client. These implementation specific options will typically already have a documented
     * way to be set as parameters on the URL. Extract any application specific properties before passing to the Teiid implementation.
     * @param svcUrl the JDBC service url, of the form: jdbc:bradato:bradato-user:password@host:port/database_name[?options]
     * @param props for the connect request
     * @return ConnectionImpl for the database request
     * @throws SQLException if an error occurs retrieving the database connection
     * @see ConnectionImpl
     * @see ConnectionImpl#getUrl()
     */
    @Override
    public ConnectionImpl connect(String svcUrl, Properties props) throws SQLException{
        if(props != null && props.containsKey(DRIVER_DEBUG_PROPERTY)){
            // The flag only changes when the key is present, so otherwise the value from an
            // earlier connect on this driver is kept.
            isDrvrDebug = parseDebugFlag(props.getProperty(DRIVER_DEBUG_PROPERTY, "false"));
            // The key is removed from the caller's Properties so that the parent driver never
            // receives it.
            props.remove(DRIVER_DEBUG_PROPERTY);
            
            if(isDrvrDebug){
                System.err.println("connect : properties set as follows");
                for(Map.Entry<Object, Object> e : props.entrySet()){
                    String k = e.getKey().toString();
                    String v = e.getValue().toString();
                    // Any case of "password" is masked, and only blank or non-blank is printed.
                    if(k != null && k.equalsIgnoreCase("password")){
                        // Mask the value of the password, but do not expose length of password
                        System.err.println(String.format("password : %s ", (v == null || v.length() == 0) ? "blank" : "non-blank"));
                    }else{
                        System.err.println(String.format("%s = %s", 
                            (k == null) ? "null" : k, 
                            (v == null) ? "null" : v));
                    }
                }
            }
        }
        svcUrl = makeTeiidUrl(svcUrl);
        if(isDrvrDebug) System.err.println("connect : outUrl : " + maskUrl(svcUrl));
        return super.connect(svcUrl, props);
    }
    
    @Override
    public boolean acceptsURL(String inUrl) throws SQLException {
        String outUrl = makeTeiidUrl(inUrl);
        if(isDrvrDebug)
            System.err.println("acceptsUR : outUrl : " + maskUrl(outUrl));
        // The URL is rewritten first so that the parent also accepts the bradato prefix; a teiid
        // URL passes through unchanged.
        return super.acceptsURL(outUrl);
    }
}
