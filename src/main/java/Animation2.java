import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation2{
	private Animation[] m_Actions;
	private SpriteLayout[] m_Parts;
	private short[][] m_Boxes;
	private Image m_Image;
	private byte partCount;
	private short boxCount;
	private byte actionCount;
	
	/**
	 * previousAction remembers the last selected action, so setAction rewinds the frame only when
	 * the action really changes.
	 */
	private byte currentAction = 0;
	private byte previousAction = 0;
	private boolean enabled =true;
	
	public Animation2()
	{
		currentAction = 0;
		previousAction = 0;
		
		
	}
	
	/**
	 * The copy takes currentAction 0 and enabled true from the constructor, not the values the
	 * source holds.
	 */
	public final Animation2 copyAnimation()
	{
		Animation2 animation = new Animation2();
		animation.actionCount = actionCount;
		animation.m_Actions = new Animation[animation.actionCount];
		for(int i=0;i<animation.actionCount;i++)
		{
			animation.m_Actions[i]=m_Actions[i].copy();
		}
		animation.m_Parts = m_Parts;
		animation.partCount = partCount;
		animation.boxCount = boxCount;
		animation.m_Boxes = m_Boxes;
		animation.m_Image = m_Image;
		
		return animation;
	}
	
	public final int getCurrentWidth()
	{
		return m_Actions[currentAction].getMaxFrameSize();
	}
	
	public final int getCurrentHeight()
	{
		return m_Actions[currentAction].getMaxFrameBound();
	}
	
	public final void setEnabled(boolean isable)
	{
		enabled = isable;
	}
	
	public final void loadFromResource(String name, String file)
	{
		loadFromImage(GraphicsHelper.loadImage("/res/pic/" + name + ".png"), file);
	}
	
	/**
	 * Errors are reported through debugMessage and sendLog instead of being thrown. setLoop
	 * indexes m_Actions[currentAction], so parsing must have produced at least one action.
	 */
	public final void loadFromImage(Image image, String file)
	{
		InputStream in = null;
		m_Image = image;
		try{
			in = Runtime.getRuntime().getClass().getResourceAsStream("/res/ani/" + file + ".dat");
		}catch(Exception _ex){
			GraphicsHelper.printLine("Open /res/ani/" +file + ".dat error!");
			GameEngine.debugMessage= "AniM:initErr>"+file;
			GameEngine.sendLog(22222,"0>3.00>"+file + "ResStream@"+_ex.toString());
		}
		
		try {
			parseStream(in);
			in.close();
		} catch (IOException e) {
			GameEngine.debugMessage= "AniM:initLoadErr>"+file;
			GameEngine.sendLog(22222,"0>3.00>"+file + ":LoadIs@"+e.toString());
		}
		
		setLoop(true);
		setAction(0);
	}
	
	public final void release()
	{
		m_Image=null;
		m_Boxes=null;
		m_Parts=null;
		m_Actions=null;
	}
	/**
	 * An index at or above actionCount falls back to 0; with 3 actions, setAction(5) selects
	 * action 0. Selecting the action that is already current keeps its frame, so callers can pass
	 * the same action every tick without restarting it.
	 */
	public final void setAction(int i)
	{
		if(i >= actionCount)
			i = 0;
		currentAction = (byte)i;
		if(previousAction != currentAction)
		{
			previousAction = currentAction;
			m_Actions[currentAction].setCurrentFrame((byte)0);
		}
	}

	public final void resetAll()
	{
		for(int i=0;i<this.actionCount;i++)
		{
			m_Actions[i].reset();
		}
	}
	
	public final void restartAction()
	{
		if(m_Actions!=null&&m_Actions[currentAction]!=null)
			m_Actions[currentAction].setCurrentFrame((byte) 0);
	}

	public final int getWidth(int actionID)
	{
		return m_Actions[0].totalDuration();
	}

	public final int getHeight(int actionID)
	{
		return m_Actions[actionID].getFrameCount();
	}

	/**
	 * Reports true when no actions are loaded.
	 */
	public final boolean isFinished()
	{
		if(m_Actions!=null&&m_Actions[currentAction]!=null)
			return m_Actions[currentAction].isFinished();
		else
	
			return true;
	}

	public final void setLoop(boolean loop)
	{
		m_Actions[currentAction].setLooping(loop);
	}

	public final void setSheet(Image image)
	{
		m_Image = image;
	}

	/**
	 * The whole stream is read at once, sized by available().
	 */
	private void parseStream(InputStream in) throws IOException
	{
		if(in == null)return;
		int index = 0;
		byte bytes[] = new byte[in.available()];
		in.read(bytes, 0, in.available());
		
		// The box count is read as unsigned: a stored byte of -56 becomes 200. Each box then takes
		// four little-endian shorts, 8 bytes in all.
		boxCount = bytes[index++];
		if(boxCount < 0) {
			boxCount += 256;
		}
		m_Boxes = new short[boxCount][4];
		for(int i=0;i<boxCount;i++) {
			for(int j=0;j<4;j++) {
				m_Boxes[i][j] = GraphicsHelper.readShortLE(bytes,index);
				index += 2;
			}
		}
		
		// The part and action counts are taken as signed bytes without that adjustment.
		// SpriteLayout.read and Animation.readFrames each consume their own record and return the
		// offset of the next one.
		partCount = bytes[index++];
		m_Parts = new SpriteLayout[partCount];
		for(int i=0;i<partCount;i++) {
			m_Parts[i] = new SpriteLayout();
			index = m_Parts[i].read(bytes,index);
			// Parts get the box table and actions get the part table, so boxes must be parsed
			// before parts, and parts before actions.
			m_Parts[i].setFrames(m_Boxes);
		}
		
		actionCount = bytes[index++];
		m_Actions = new Animation[actionCount];
		
		for(int i=0 ;i<actionCount;i++)
		{
			m_Actions[i] = new Animation();
			index = m_Actions[i].readFrames(bytes, index);
			m_Actions[i].setImages(m_Parts);
		}
	}
	
	/**
	 * Returns without drawing when the animation is disabled or when the actions, the current
	 * action or the sheet is missing; each missing case leaves its reason in
	 * GameEngine.debugMessage.
	 */
	public final void drawAction(Graphics g, int x, int y, int anchor)
	{
		if(!enabled)return ;
		GameEngine.debugMessage="Anim:drawAni";
		if(m_Actions==null)
		{
			GameEngine.debugMessage="Anim:drawAni m_Actions null";
			
			return ;
		}
		if(m_Actions[currentAction]==null)
		{
			GameEngine.debugMessage="Anim:drawAni m_Actions[cur] null";
			return ;
		}
		if(m_Image==null)
		{
			GameEngine.debugMessage="Anim:drawAni clip null";
			return ;
		}
			m_Actions[currentAction].drawFrame(g,m_Image, x, y,(short)anchor);
	}
	
	/**
	 * Passes anchor 0 instead of the anchor argument, and passes dir on to drawFrameConditional.
	 */
	public final void drawAt(Graphics g, int x, int y, int anchor, boolean dir)
	{
		if(!enabled)return;
		m_Actions[currentAction].drawFrameConditional(g, m_Image, x, y, (short)0, dir);
	}
	
	/**
	 * Setting the action and the loop flag on every call keeps the frame, because setAction
	 * rewinds only when the action changes; anchor 0 is used in place of the argument.
	 */
	public final void drawWith(Graphics g, int actionID, int x, int y, boolean looping, int anchor)
	{
		if(!enabled)return;
		setAction((byte)actionID);
		setLoop(looping);
		drawAction(g, x, y, 0);
	}

	/**
	 * After the action is selected, its frame is forced to frameID, so this draws one fixed frame
	 * with the given anchor.
	 */
	public final void drawPart(Graphics g, int actionID, int frameID, int x, int y, int anchor)
	{
		setAction(actionID);
		m_Actions[currentAction].setCurrentFrame((byte) frameID);
		drawAction(g, x, y, anchor);
	}
	
	
	
}
