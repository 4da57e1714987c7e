/*
 * Singleton factory that subclasses implement to build table objects. The concrete class comes
 * from BaseApplication's getModelFactoryClass and is created reflectively, through its no-argument
 * constructor, on the first call to getInstance.
 */
package com.syvavex.base.model;

import com.syvavex.base.BaseApplication;

public abstract class AbstractModelFactory {

    public abstract BaseTable createTable(int tcpConnection, int tableNo, TableOptions opt);

    private static AbstractModelFactory instance;

    public static AbstractModelFactory getInstance() {
        synchronized(AbstractModelFactory.class) {
            if(instance == null) {
                try {
                    // Any reflection failure is rethrown as a RuntimeException that carries the
                    // cause.
                    instance = BaseApplication.getInstance().getModelFactoryClass().newInstance();
                } catch(Exception e) {
                    throw new RuntimeException("Cannot create model factory class", e);
                }
            }
            return instance;
        }
    }
}
