/**
 * Map unit of kind 2 on resource 5, starting with sequence 4. setState maps states 1, 2 and 3 to
 * sequences 4, 5 and 6 and ignores a repeat of the current state; drawOnMap draws relative to the
 * viewport and restarts each finished sequence.
 */
public final class MoveSprite extends MapUnit
{

    public MoveSprite(int kind, int sequence)
    {
        super(5, 4);
        unitKind = 2;
    }

    final void setState(int newState)
    {
        if(state==newState)
        return;
        switch(newState)
        {
            case 1:
            setSequence(4);
            break;
            case 2:
            setSequence(5);
            break;
            case 3:
            setSequence(6);
            break;
            default:
            break;
        }
        state=newState;
    }

    final void drawOnMap()
    {
        try
        {
            draw(false, 0, posX - GameUtil.canvas.viewport.x, posY - GameUtil.canvas.viewport.y);
            loopSequence();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }
    }
}
