/*
 * Callbacks that Sprite, Constraint and SpriteManager make into an attached listener; allowStep or
 * checkValid returning false deactivates the sprite.
 */
package com.zenvevo.meat;

public interface SpriteListener {

    void onDetach(Sprite source);

    void onActorChanged(Sprite source, Animation newActor);

    void onAttach(Sprite source, Object parent);

    boolean allowStep(Sprite source);

    boolean checkValid(Sprite source);

    boolean onEdgeHit(Sprite source, int edge, int side);

    void onTimer(Sprite source, int id);

}
