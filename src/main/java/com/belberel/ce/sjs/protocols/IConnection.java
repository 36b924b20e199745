/*
 * Callback that session logic uses to open or close the connection.
 */
package com.belberel.ce.sjs.protocols;

public interface IConnection {
    public void createConn();
    public void closeConn();    
}
