/*
 * A timer task that, on each run, wakes one thread waiting on the target canvas, holding the
 * canvas's monitor as notify requires.
 */
package com.zenvevo.meat;

import java.util.TimerTask;

public class WakeTask extends TimerTask
{
    private GameCanvas target;
   
    public WakeTask(GameCanvas target){
        this.target = target;
    }
    
    public void run()
    {
        synchronized(target){
            target.notify();
        }
    }
}
