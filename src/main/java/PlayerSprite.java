/**
 * Player map unit on resource 8 whose sequence id equals phase. setState raises phase from 0 to 1
 * on state 0 and to 2 on state 6, may recentre the view on state 14, then restarts the phase
 * sequence on every call. Only state 0 loops its animation.
 */
public final class PlayerSprite extends MapUnit {
    int subState;
    int phase;

    public PlayerSprite(int kind, int sequence)
    {
        super(8, sequence);
    }

    final void setState(int newState)
    {
        switch(newState)
        {
            case 0:
            if(phase==0)
            phase=1;
            break;
            case 6:
            if(phase==1||phase==0)
            phase=2;
            break;
            case 14:
            if(GameUtil.canvas.passIds[0]==0)
            {
                GameUtil.canvas.centerOnActiveUnit();
            }
            default:
            break;
        }
        state=newState;
        setSequence(phase);
    }

    final void drawOnMap()
    {
        try
        {
            draw(false, 0, posX - GameUtil.canvas.viewport.x, posY - GameUtil.canvas.viewport.y);
            if (state == 0)
            {
                loopSequence();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }
    }
}
