/*
 * Holds a single process-wide map from int keys to objects, with typed accessors for the launcher,
 * application properties and admin client under keys 1, 2 and 3. The typed getters cast, so a
 * value of the wrong type stored under one of those keys fails with ClassCastException on read,
 * and an unset key gives null.
 */
package com.galnevel.idc.common;

import com.galnevel.idc.common.mmb.AdminClient;

import java.util.HashMap;
import java.util.Properties;

public class ApplicationContext {
    private static ApplicationContext sInstance = null;
    private        HashMap<Integer,Object> values = null;

    public static final int KEY_BASE       = 1000;
    public static final int KEY_LAUNCHER   = 1;
    public static final int KEY_APP_PROPS  = 2;
    public static final int KEY_ADMINCLIENT= 3;
	
    private ApplicationContext() {
		super();
		values = new HashMap<Integer,Object>();
    }
	
    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static ApplicationContext getInstance() {
        if (sInstance == null) 
            sInstance = new ApplicationContext();
        return sInstance;
    }

    public Object getValue(int key) {
		// Boxing the key means equal int values find the same entry.
		return values.get(new Integer(key));
    }

    public void setValue(int key, Object value) {
        values.put(new Integer(key), value);
    }

    public IDCLauncher getLauncher() {
        return (IDCLauncher)getValue(KEY_LAUNCHER);
    }

    public void setLauncher(IDCLauncher launcher) {
        setValue(KEY_LAUNCHER, launcher);
    }

    public Properties getAppProps() {
        return (Properties)getValue(KEY_APP_PROPS);
    }

    public void setAppProps(Properties props) {
        setValue(KEY_APP_PROPS, props);
    }

    public AdminClient getAdminClient() {
    	return (AdminClient)getValue(KEY_ADMINCLIENT);
    }
    
    public void setAdminClient(AdminClient admClient) {
    	setValue(KEY_ADMINCLIENT, admClient);
    }
}
