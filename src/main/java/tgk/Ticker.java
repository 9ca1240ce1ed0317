/*
 * Callback that SecondsUpdater invokes each tick, and Engine implements it.
 */
package tgk;

public interface Ticker {
	
	public abstract void tick1() ;

}
