package com.fenlavo.emoba.utils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class to check if we are running as a test of if the application has started up normally.
 */
public class TestUtils {

    /**
     * Name of test runner class (Espresso or robotium etc)
     */
    private static String testClassName;

    /**
     * Null until the first check. After that the cached answer never changes.
     */
    private static AtomicBoolean isRunningTest;

    /**
     * Determines once whether the test runner class can be loaded and caches the result.
     */
    public static synchronized boolean isRunningTest() {
        // Detection runs once, so setTestClassName must be called before the first isRunningTest
        // call. A null name is not caught here.
        if(isRunningTest == null){
            boolean running;
            try{
                Class.forName(testClassName);
                running = true;
            }catch(ClassNotFoundException e){
                running = false;
            }
            isRunningTest = new AtomicBoolean(running);
        }
        return isRunningTest.get();
    }

    /**
     * Set the class name of the test runner.
     * This needs to be set from within any instrumentation tests that return `true`
     * when calling {@link #isRunningTest()}.
     *
     * @param className canonical name of the test runner class used to run instrumentation tests
     */
    public static void setTestClassName(String className){
        testClassName = className;
    }
}
