package com.belberel.ce;

/**
 * getPipe caches one shared pipe, getPipeInstance replaces the cached pipe on every call, and
 * createPipe returns a new pipe without touching the cache.
 */
public class PipeFactory {
    private static IPipe pipe = null;

    /**
     * Construct a pipe object according to the class name
     * 
     * @param objectname
     *            the subclass name for IPipe
     * @return IPipe object
     */
    public static IPipe getPipe(String objectname) throws InstantiationException,
            IllegalAccessException, UnsatisfiedLinkError {
        // A null or empty name returns the cached pipe, which is null if none has been created.
        if (objectname == null || objectname.equals("")) {
            return pipe;
        }
        // Once a pipe is cached, later calls ignore objectname.
        if (pipe == null) {
            Class cpipe = null;
            try {
                // A name that is not a loadable class is treated as a native library path, loaded,
                // and wrapped in a Pipe.
                cpipe = Class.forName(objectname);
            } catch (ClassNotFoundException e) {
            	Pipe.load(objectname);
                pipe = new Pipe();
                return pipe;

            }
            // The class needs an accessible no-arg constructor and must implement IPipe, or this
            // throws.
            pipe = (IPipe) cpipe.newInstance();
        }
        return pipe;
    }

    /**
     * Construct a pipe object according to the class name
     * 
     * @param objectname
     *            the subclass name for IPipe
     * @return IPipe object
     */
    public static IPipe getPipeInstance(String objectname) throws InstantiationException,
            IllegalAccessException, UnsatisfiedLinkError {
        if (objectname == null || objectname.equals("")) {
            return pipe;
        }
        Class cpipe = null;
        try {
            cpipe = Class.forName(objectname);
        } catch (ClassNotFoundException e) {
        	Pipe.load(objectname);
            pipe = new Pipe();
            return pipe;

        }
        
        pipe = (IPipe) cpipe.newInstance();
     
        return pipe; 
        
    }
    
    /**
     * Construct a pipe object according to the class name
     * 
     * @param objectname the subclass name for IPipe
     * @return IPipe object
     */
    public static IPipe createPipe(String objectname) throws InstantiationException,
     IllegalAccessException,UnsatisfiedLinkError{
    	 IPipe newPipe = null;
        // Unlike the other two methods, this returns null rather than the cached pipe.
        if (objectname == null || objectname.equals("")) {
            return newPipe;
        }
        Class cpipe = null;
        try {
            cpipe = Class.forName(objectname);
        } catch (ClassNotFoundException e) {
        	Pipe.load(objectname);
        	newPipe = new Pipe();
            return newPipe;

        }
        newPipe=(IPipe) cpipe.newInstance();
        return newPipe; 
        
       	 
    }
}
