/*
 * Gives lazy, process-wide access to one game factory. Its concrete class comes from
 * BaseApplication and is created by reflection on first use. Subclasses supply the game state for
 * a table and the activity class that runs the game.
 */
package com.syvavex.base.game;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.model.BaseTable;

public abstract class AbstractGameFactory {
    
    private static AbstractGameFactory instance;
    
    public static AbstractGameFactory getInstance() {
        // Locking on the class object makes sure only one instance is created even when threads
        // call this at the same time.
        synchronized (AbstractGameFactory.class) {
            if (instance == null) {
                try {
                    // Class.newInstance needs an accessible no-argument constructor; any failure,
                    // including a class that is not a subclass of this one, is rethrown as a
                    // RuntimeException.
                    instance = (AbstractGameFactory) BaseApplication.getInstance().getGameFactoryClass().newInstance();
                }
                catch (Exception e) {
                    throw new RuntimeException("Cannot create model factory class",e);
                }
            }
            return instance;
        }
    }
    
    public abstract BaseGameState createGameState(BaseTable table);
    public abstract Class<? extends BaseGameActivity> getGameActivityClass();

}
