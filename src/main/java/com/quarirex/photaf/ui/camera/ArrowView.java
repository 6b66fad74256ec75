/*
 * Makes an image slide out and back along one of four directions, looping until it is told
 * otherwise. Each direction has a pair of translate animations, one moving out by 100 px and one
 * moving back. The two animations in a pair start each other when they end. m_IdxAnim records the
 * running direction, and stopAnimation resets both the speed and the direction.
 */
package com.quarirex.photaf.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

public class ArrowView extends ImageView {
	
    /**
     * Index of the running direction (0 right, 1 left, 2 down, 3 up), or -1 when no direction is
     * running.
     */
    int m_IdxAnim = -1;
	final static long ANIMATION_DURATION = 500;
	final TranslateAnimation mZeroAnim = new TranslateAnimation(0, 0, 0, 0);
	TranslateAnimation m_DirectionsAnimations[] = new TranslateAnimation[4];
	TranslateAnimation m_DirectionsAnimationsBack[] = new TranslateAnimation[4];

	public ArrowView(Context context, AttributeSet attrs) {
		super(context, attrs);
        
        // Unit offsets for each direction index, scaled to 100 px below: index 0 moves +x, 1 moves
        // -x, 2 moves +y, 3 moves -y.
        int dx[] = { 1, -1, 0, 0 };
        int dy[] = { 0, 0, 1, -1 };
        
        for( int i = 0; i < m_DirectionsAnimations.length; ++i )
        {
            float fx = dx[i] * 100;
            float fy = dy[i] * 100;
            
            final TranslateAnimation anim = new TranslateAnimation(0, fx, 0, fy);
            final TranslateAnimation animBack = new TranslateAnimation(fx, 0, fy, 0);
            
            this.m_DirectionsAnimations[i] = anim;
            this.m_DirectionsAnimationsBack[i] = animBack;
            
            anim.setDuration(ANIMATION_DURATION);
            animBack.setDuration(ANIMATION_DURATION);
            
            // When the outward move ends it starts the return move, which in turn restarts the
            // outward move, so the pair loops without a repeat count.
            anim.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                    }
                    public void onAnimationRepeat(Animation animation) {
                    }
                    public void onAnimationEnd(Animation animation) {
                        setAnimation(animBack);
                        animBack.start();
                    }
                });

            animBack.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                    }
                    public void onAnimationRepeat(Animation animation) {
                    }
                    public void onAnimationEnd(Animation animation) {
                        setAnimation(anim);
                        anim.start();
                    }
                });
        }
	}

    // factor represents offset (offset / maxoffset)
    public void updateDurationFactor( float durationFactor )
    {
        // The magnitude is clamped to 1, inverted, then floored at 0.25, so durations run from 500
        // ms down to 125 ms: 0 gives 500 ms, 0.6 gives 0.4 × 500 = 200 ms, and 0.9 gives 0.1,
        // which is raised to 0.25 for 125 ms.
        durationFactor = Math.abs( durationFactor );
        if( durationFactor > 1 )
            durationFactor = 1;

        // we want small factors(small offsets) to mean longer durations
        durationFactor = 1 - durationFactor;
        if( durationFactor < 0.25f )
            durationFactor = 0.25f;

        long newDuration = (long)( durationFactor * ANIMATION_DURATION );

        // Only indices 0 and 1, the right and left loops, get the new duration; the vertical loops
        // keep theirs.
        for( int i = 0; i < 2; ++i )
        {
            this.m_DirectionsAnimations[i].setDuration( newDuration );
            this.m_DirectionsAnimationsBack[i].setDuration( newDuration );
        }
    }

    public void animateRight()
    {
        // Restarts only when the direction changes, because a running loop keeps itself going.
        if( m_IdxAnim != 0 )
        {
            m_IdxAnim = 0;
            setAnimation(m_DirectionsAnimations[0]);
            m_DirectionsAnimations[0].start();
        }
    }

    public void animateLeft()
    {
        if( m_IdxAnim != 1 )
        {
            m_IdxAnim = 1;
            setAnimation(m_DirectionsAnimations[1]);
            m_DirectionsAnimations[1].start();
        }
    }

    public void animateDown()
    {
        if( m_IdxAnim != 2 )
        {
            m_IdxAnim = 2;
            setAnimation(m_DirectionsAnimations[2]);
            m_DirectionsAnimations[2].start();
        }
    }

    public void animateUp()
    {
        if( m_IdxAnim != 3 )
        {
            m_IdxAnim = 3;
            setAnimation(m_DirectionsAnimations[3]);
            m_DirectionsAnimations[3].start();
        }
    }
	
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void stopAnimation() 
    {
        // Restores 500 ms on the right and left loops and clears the index so the next animate
        // call starts again, then replaces the running loop with the zero translation.
        updateDurationFactor( 0 );
        m_IdxAnim = -1;
        clearAnimation();
        setAnimation( mZeroAnim );
        mZeroAnim.startNow();
    }
}
