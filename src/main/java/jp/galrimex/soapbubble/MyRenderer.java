/*
 * Animates soap bubbles over a gradient or photo background, drawn with GL10 under a pixel-space
 * orthographic projection whose origin is at the bottom left. onDrawFrame runs fixed 30-per-second
 * logic steps from accumulated time, then clears the screen and draws the background and the
 * bubbles. The outer setters only store settings, and the render loop reads them on later frames.
 * A touch sets a one-shot flag that BubbleMng.Update consumes to pop the nearest bubble. Each
 * Bubble moves from idle or rotating to broken, then to particle, then back to an invalid,
 * reusable slot.
 */
package jp.galrimex.soapbubble;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.ExifInterface;
import android.opengl.GLU;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.Calendar;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.galrimex.lwlib.Exif;
import jp.galrimex.lwlib.GLVertexBuffer;
import jp.galrimex.lwlib.Vector;
import jp.galrimex.lwlib.Vector2D;

public class MyRenderer implements GLWallpaperService.Renderer
{
	private boolean FreeVersion = false;
	
	private boolean InitFlag = false;
	
	private long LastTime = 0;
	private long RestTime = 0;
	
	private int AlphaMode =0;
	private int RequestAlphaMode=0;
	private int Reflection=0;
	private Resources Resource;
	
	private GLVertexBuffer BackGround = new GLVertexBuffer();
	private GLVertexBuffer BgGradation = new GLVertexBuffer();
	
	static final int BG_JOINT_COUNT = 10;
	private int[] GradationColor = new int[2];
	
	static final int BUBBLE_MAX = 50;
	
	static final int MODE_IDLE = 0,MODE_ROTATION = 1,MODE_BROKEN = 2,MODE_PARTICLE = 3;
	static final float BUBBLE_SIZE_MAX = 150.0f;
	static final float BUBBLE_SIZE_MIN = 50.0f;
	static final float WAVE_SPEED_MAX = 0.04f;
	static final float WAVE_SPEED_MIN = 0.01f;
	static final float BUBBLE_CIRCLE_SCALE = 0.8f;
	
	private BubbleMng bubbleMng = new BubbleMng();
	
	static final int CIRCLE_PIECE = 30;
    
	private int ScreenWidth,ScreenHeight;
	private float ScreenRate;
	
	private int LastOffsetX;
	private boolean LastOffsetValid;
	
	private boolean Touch,TouchTrigger;
	private int TouchEventX,TouchEventY;
	
	int BgWidth,BgHeight;
	
	private String BGImage;
	
	private int BgMode,BgOrientation;
	
	static final int RESTRAIN_TIME = 90;

	private boolean Climb;
	
	private boolean OrderLoadBackGround;
	
	static class Profiler
	{
		/**
		 * Both buffers load the same digit strip texture, one for the tens digit and one for the
		 * units digit.
		 */
		GLVertexBuffer[] Number = new GLVertexBuffer[2];
		
		int fps = 0;
		int frame = 0;
		
		long time = SystemClock.uptimeMillis();
		
		void Init(GL10 gl,Resources resource)
		{
			for(int i=0;i<2;i++){
				Number[i] = new GLVertexBuffer();
				Number[i].Load(gl,resource,R.drawable.number);
				Number[i].CreateST(false);
			}
		}
		
		void Draw(GL10 gl)
		{
			frame++;
			
			// fps is the number of Draw calls counted over the last full second, so it updates
			// once a second and not every frame.
			if((SystemClock.uptimeMillis()-time) >= 1000){
				fps = frame;
				frame = 0;
				time = SystemClock.uptimeMillis();
			}
			
			int digit;
			float st[] = new float[8];
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			
			for(int i=0;i<2;i++){
				if(i==0) digit = (fps/10%10);
				else digit = (fps%10);
				// Each digit cell is 0.09375 of the texture wide, so fps 27 selects s = 0.1875 for
				// the 2 and s = 0.65625 for the 7.
				float s = 0.09375f * digit;
				
				st[0] = s;	st[1] = 1;
				st[2] = s+0.09375f;	st[3] = 1;
				st[4] = s;	st[5] = 0;
				st[6] = s+0.09375f;	st[7] = 0;
				
				Number[i].SetST(st);
				Number[i].Draw(gl,0+i*10+10,0,10,20);
			}
		}
	};
	
	private Profiler profiler = new Profiler();
	
	static long RandomSeed = 0;
	
	static int Random(int a,int b)
	{
		// Random() yields 0..65534, so the modulo gives an inclusive range: Random(0,100) returns
		// one of 101 values, and a test such as < 50 passes for 50 of them.
		return (Random()%(b-a+1))+a;
	}
	
	static float Random(float a,float b)
	{
		Math.random();
		return (float) ((Math.random()*(b-a))+a);
	}
	
	static int Random()
	{
		Math.random();
		return (int) (Math.random()*0xffff);
	}
	
	/**
	 * Clamps into [min, max]; for example, Limit(0,1,50) is 1 and Limit(80,1,50) is 50.
	 */
	static int Limit(int num,int min,int max)
	{
		if(num>=min){
			if(num>max) return max; else return num;
		}
		return min;
	}
	
	class Bubble
	{
		/**
		 * Counts down the update steps after Create; when it reaches zero the bubble gets its
		 * first spin.
		 */
		int FirstRot;
		int Mode;
		boolean Enable;
		boolean Valid;
		float BgWaveTimer;
		
		int Timer;
		Vector Position = new Vector();		// 3D空間
		Vector Velocity = new Vector();
		float Slid;
		
		Vector Screen = new Vector();		// スクリーン座標
		
		float Width;						// スクリーン上の幅
		float Size;
		float Depth;
		float Angle;
		
		int Life,LifeMax;
		
		float RotationSpeed;
		float Rotation,RotationVelocity;
		int RotationTime;
		
		int Alpha;
		
		int Texture;
	
		Vector vector = new Vector();
		
		// 回転作成
		public void SetRotation(float speed,float velocity)
		{
			Rotation = Random(-3.14f,3.14f);
			RotationVelocity = Random(velocity*0.7f,velocity);
			RotationSpeed = Random(speed*0.7f,speed);
			if(Random(0,100)<50) RotationSpeed *= -1;
			if(RotationSpeed != 0){
				Mode = MODE_ROTATION;
				// Number of steps for about half a turn: speed 0.5 gives 6, kept as is because it
				// is under 10, while speed 0.1 gives 31, so RotationTime is drawn from 10..31.
				int time = (int) (3.14f / Math.abs(RotationSpeed));
				if(time<10) RotationTime = time; else RotationTime = Random(10,time);
				
				float dest =  Rotation + RotationSpeed * RotationTime;
				// The final angle is tested against 60 to 120 degrees, about 1.047 to 2.094
				// radians.
				if(	dest >= Math.toRadians(60) && 
					dest <= Math.toRadians(120))
				{
					RotationTime += 5;	// 横になっているときは少し長く回る
				}
			}
		}
		
		// スクリーン座標系に変更
		public void UpdateScreenPos()
		{
			// Perspective divide by depth, with half the screen width as the scale on both axes so
			// x and y stay in the same units; at z = 150, x = 100 and width 1080, Screen.x = 540 +
			// 100/150*540 = 900.
			Screen.x = ScreenWidth*0.5f + Position.x/Position.z*(ScreenWidth*0.5f);
			Screen.y = ScreenHeight*0.5f + Position.y/Position.z*(ScreenWidth*0.5f);
			
			float z = Position.z;
			if ( z >= 300.0f ) {
				z = 300.0f;
			}		
			// Depth shrinks the bubble linearly: z = 150 gives half size, and any z of 300 or more
			// gives zero width.
			float scale = (300.0f - z) / 300.0f;
			
			Width = Size * bubbleMng.Scale * scale;
		}
		
		// 生成
		public void Create()
		{
			Valid = true;
			Mode = MODE_IDLE;
			
			Position.Set(10,0,0);
			Alpha = 256-1;
			
			Slid = Random(0.0f,1.0f);
			UpdateScreenPos();
			
			Velocity.x = Random(-1.0f,1.0f);
			Velocity.y = Random(4.0f,5.0f);
			if(Climb) Velocity.y *= -1;
			Velocity.z = Random(1.0f,10.0f);
			
			Size = Random(50.0f,250.0f);
			
			// Values 0..19 out of 0..100 pass, so about one bubble in five gets the long 300 to
			// 500 step life.
			if(Random(0,100)<20){
				Life = Random(300,500);
			}else{
				Life = Random(30,200);
			}
			LifeMax = Life;
			
			FirstRot = 10;
			
			Texture = 0;
			if(Random(0,100)<70){
				Texture = 0;
			}else{
				// The remaining 30 percent use texture index 1 to 3, while index 0 is the common
				// one; Draw passes this index with 4 and 1 to SetSTRect.
				Texture = Random(0,100)%3+1;
			}
		}
		
		// ランダム生成
		public void CreateAuto(boolean first)
		{
			Create();
			if(first){
				Position.Set(Random(-100.0f,100.0f),Random(-350.0f,350.0f),Random(100.0f,200.0f));
				// Bubbles spawned by Init are spread over the full height and skip the delayed
				// first spin that FirstRot would trigger.
				FirstRot = 0;
			}else{
				// Later auto bubbles start at the top edge height of 350, or at -350 when Climb
				// mirrors y below.
				Position.Set(Random(-100.0f,100.0f),350,Random(100.0f,200.0f));
			}
			if(Climb) Position.y *= -1;
			// Auto bubbles live twice as long and start motionless, so they move only by drift,
			// gravity or climb, and later random spins.
			Life *= 2;
			
			Velocity.x = 0;	Velocity.y = 0;	Velocity.z = 0;
		}
		
		public void Set(int x,int y)
		{
			Create();
		}
		
		public void Destroy()
		{
			Mode = MODE_BROKEN;
			// Broken and particle bubbles are drawn with Alpha in the top byte of their vertex
			// colour, so this sets their opacity.
			Alpha = 256/4;
			Timer = 0;
		}
		
		public void Update(boolean wind)
		{
			if(Valid){
				switch(Mode){
					case MODE_IDLE:
					case MODE_ROTATION:
						// Life only runs down while the bubble is intact; reaching zero switches
						// to the broken state, but the movement below still runs this step.
						Life --;
						if(Life <= 0) Destroy();
						
						Position.x += Velocity.x;
						Position.y += Velocity.y;
						
						Position.z += Velocity.z;
						// Each velocity component decays by 5 percent per step, so an initial push
						// fades within a few dozen steps.
						Velocity.z *= 0.95f;
						
						Velocity.x *= 0.95f;
						Velocity.y *= 0.95f;
						
						// Swell comes from wallpaper page scrolling in SetOffsetsChanged, so
						// bubbles drift sideways while the home screen is swiped.
						Position.x += bubbleMng.Swell * 5;
						
						if(Climb){
							// 上昇
							Position.y += 1.0f;
						}else{
							Velocity.y -= 0.05f;
						}
						
						if(Mode==MODE_ROTATION){
							// While spinning, the heading angle adds a push along (sin, cos) that
							// itself decays by 5 percent per step.
							Velocity.x += Math.sin(Rotation)*RotationVelocity;
							Velocity.y += Math.cos(Rotation)*RotationVelocity;
					
							RotationVelocity *= 0.95f;
							
							Rotation += RotationSpeed;
							RotationTime--;
							if(RotationTime<=0) Mode = MODE_IDLE;
						}
					
						if(FirstRot>0){
							FirstRot--;
							if(FirstRot==0) SetRotation(0.5f,1.0f);
						}
						
						Timer++;
						if(Timer>=30){
							Timer=0;
							// Every 30 steps, values 0..10 out of 0..100 pass, so about an 11
							// percent chance of a gentle new spin.
							if(Random(0,100)<=10) SetRotation(0.1f,0.1f);
						}
					
						break;
					case MODE_BROKEN:
						Alpha = 256/2;
						Timer++;
						// The broken sprite shows for two steps, then the bubble grows by half and
						// becomes a particle.
						if(Timer >= 2){
							Size *= 1.5f;
							Timer = 0;
							Mode = MODE_PARTICLE;
						}
						break;
					case MODE_PARTICLE:
						Position.y -= 1.5f;
						Size *= 1.1f;
						// Fades over the four particle steps: Timer 0 to 3 gives alpha 192, 160,
						// 128 and 96, after which the slot is freed.
						Alpha = (int) (256/4*3*((6-Timer)/6.0f));
					
						Timer++;
						if(Timer >= 4){
							Mode = MODE_IDLE;
							Valid = false;
						}
							
						break;
				}
				UpdateScreenPos();
			}
		}
		
		/**
		 * Appends a 30-triangle fan to Vertex; each triangle has its centre at texture point (0.5,
		 * 0.5) and two rim points 12 degrees apart.
		 */
		void DrawReflection(GLVertexBuffer Vertex,float scale)
		{
			if(!Valid) return;
			if(Mode==MODE_BROKEN || Mode==MODE_PARTICLE) return;
			
			float radius = Width/2.0f*BUBBLE_CIRCLE_SCALE;	// Mainのバブルより少し小さめに描く
			float x = Screen.x;
			float y = Screen.y;
			
			int color = (Reflection<<24) | 255<<16 | 255<<8 | 255<<0;
			
			final int sep = CIRCLE_PIECE;
			for(int i=0;i<sep;i++){
				Vertex.SetST(0.5f,0.5f);
				Vertex.SetVertex(x, y, 0.0f);
				
				int degree = i * (360/sep);
				
				float u,v;
				
				// Maps the rim angle onto the texture square's border: 0 degrees gives (1, 0.5),
				// 90 gives (0.5, 0), 180 gives (0, 0.5) and 270 gives (0.5, 1).
				if(degree<45){ u =1.0f;	v = 0.5f-degree/45f*0.5f; }
				else if(degree<135){ u =1.0f-(degree-45)/90f;	v = 0.0f; }
				else if(degree<225){ u =0.0f; v = (degree-135)/90f; }
				else if(degree<315){ u =(degree-225)/90f; v = 1.0f; }
				else{ u =1.0f;	v = 1.0f-(degree-315)/45f*0.5f; }
				
				Vertex.SetST(u,v);
				
				int OffAngle = 0;
				
				// For images rotated 90 or 270 degrees, the fan is turned a quarter turn so the
				// sampled border lines up with the displayed image.
				if(BgOrientation==ExifInterface.ORIENTATION_ROTATE_90 || BgOrientation==ExifInterface.ORIENTATION_ROTATE_270) OffAngle = 90;
				
				float rx,ry;
				rx = (float) Math.cos(Math.toRadians(degree+OffAngle));
				ry = (float) Math.sin(Math.toRadians(degree+OffAngle));
				Vertex.SetVertex(radius*rx+x, radius*ry+y, 0.0f);
				
				degree = (i+1) * (360/sep);
				
				if(degree<45){ u =1.0f;	v = 0.5f-degree/45f*0.5f; }
				else if(degree<135){ u =1.0f-(degree-45)/90f;	v = 0.0f; }
				else if(degree<225){ u =0.0f; v = (degree-135)/90f; }
				else if(degree<315){ u =(degree-225)/90f; v = 1.0f; }
				else{ u =1.0f;	v = 1.0f-(degree-315)/45f*0.5f; }
				
				Vertex.SetST(u,v);
				
				if(BgOrientation==ExifInterface.ORIENTATION_ROTATE_90 || BgOrientation==ExifInterface.ORIENTATION_ROTATE_270) OffAngle = 90;
				rx = (float) Math.cos(Math.toRadians(degree+OffAngle));
				ry = (float) Math.sin(Math.toRadians(degree+OffAngle));
				Vertex.SetVertex(radius*rx+x, radius*ry+y, 0.0f);
				
				// One colour per vertex of the triangle; the alpha is the Reflection setting, with
				// white RGB.
				Vertex.SetColor(color);
				Vertex.SetColor(color);
				Vertex.SetColor(color);
			}
		}	// DrawReflection()
		
		void Draw(GLVertexBuffer Vertex0,GLVertexBuffer Vertex1,float scale)
		{
			if(!Valid) return;
			
			switch(Mode){
				case MODE_IDLE:
				case MODE_ROTATION:
					Vertex0.SetSTRect(Texture,4,1);
					Vertex0.SetVertexRect(Screen.x,Screen.y,Width/2.0f,Width/2.0f);
					
					for(int i=0;i<6;i++){
						// Six colours cover the two triangles of one quad; intact bubbles are
						// always fully opaque white.
						Vertex0.SetColor(255<<24 | 255<<16 | 255<<8 | 255<<0);
					}
				
					break;
				case MODE_BROKEN:
				case MODE_PARTICLE:
					// Cell 0 of the two-cell broken texture is used for the broken state, and cell
					// 1 for the particle state.
					Vertex1.SetSTRect((Mode==MODE_BROKEN ? 0 : 1),2,1);
					Vertex1.SetVertexRect(Screen.x,Screen.y,Width/2.0f,Width/2.0f);
					
					int color = Alpha<<24 | 255<<16 | 255<<8 | 255<<0;
					for(int i=0;i<6;i++)
						Vertex1.SetColor(color);
					break;
			}	// switch Mode
		
		}	// Draw()
	
	};
	
	class BubbleMng
	{
		Bubble[] bubble = new Bubble[BUBBLE_MAX];
	
		GLVertexBuffer BgVertex = new GLVertexBuffer();
		GLVertexBuffer Vertex = new GLVertexBuffer();
		GLVertexBuffer BrokenVertex = new GLVertexBuffer();
		
		int Count = 30;
		
		float Scale = 1.0f;
		
		int Speed = 10;
		
		Vector Wind = new Vector();
		
		int BubbleColor;
	
		String BubbleBehavior;
		
		float Swell;
		
		int Mode;
		
		int Timer;
		int Dir;
		
		int Type;
		
		BubbleMng()
		{
			for(int i=0;i<BUBBLE_MAX;i++){
				bubble[i] = new Bubble();
			}
			BubbleBehavior = "";
			Swell = 0.0f;
			Mode = 1;
		}
		
		// 初期化(画面サイズが変わったときに呼ばれる)
		void Init()
		{
			if(BubbleBehavior.equals("auto")){
				for(int i=0;i<BUBBLE_MAX/2;i++) bubble[i].CreateAuto(true);
			}
		}
		
		void Load(GL10 gl)
		{
			// Sized for every bubble's reflection fan at once: BUBBLE_MAX bubbles times
			// CIRCLE_PIECE pieces.
			BgVertex.CreateVertex(GL10.GL_TRIANGLES,BUBBLE_MAX*CIRCLE_PIECE,false);
			BgVertex.CreateST(false);
			BgVertex.CreateColor(false);
			
			Vertex.CreateVertex(GL10.GL_TRIANGLES,100,false);
			Vertex.CreateST(false);
			Vertex.Load(gl,Resource,R.drawable.bubble_add);
			
			BrokenVertex.CreateVertex(GL10.GL_TRIANGLES,100,false);
			BrokenVertex.CreateST(false);
			BrokenVertex.CreateColor(false);
			BrokenVertex.Load(gl,Resource,R.drawable.broken);
			
			// Records that the additive bubble texture is loaded, so Draw reloads it only when
			// RequestAlphaMode differs from 1.
			AlphaMode = 1;
		}
		
		// 描画するバブルの数を設定し、有効なバブルをランダムに入れ替える
		void SetCount(int limit)
		{
			for(int i=0;i<BUBBLE_MAX;i++){
				if(i < limit) bubble[i].Enable = true;
				else bubble[i].Enable = false;
			}
			
			// Random swaps keep exactly limit bubbles enabled while spreading them over the slots;
			// disabled bubbles still update but are not drawn.
			for(int i=0;i<BUBBLE_MAX*5;i++){
				int n1 = Random() % BUBBLE_MAX;
				int n2 = Random() % BUBBLE_MAX;
				
				boolean temp = bubble[n1].Enable;
				bubble[n1].Enable = bubble[n2].Enable;
				bubble[n2].Enable = temp;
			}
		}
		
		void CreateBubble()
		{
			// Reuses the first free slot; if all 50 slots are valid, nothing is spawned.
			for(int i=0;i<BUBBLE_MAX;i++){
				if(!bubble[i].Valid){
					bubble[i].Create();
					break;
				}
			}
		}	// CreateBubble()
		
		void Update()
		{
			if(Timer % 120 == 0){
				Wind.x = Random(0.0f,1.0f);
			}
			
			Wind.x *= 0.95f;
			
			for(int i=0;i<BUBBLE_MAX;i++) bubble[i].Update(true);
							
			if(TouchTrigger){
				int Target = 0;
				float Dist = -1;
				for(int i=0;i<BUBBLE_MAX;i++){
					if(!bubble[i].Valid) continue;
					if(bubble[i].Mode == MODE_BROKEN || bubble[i].Mode == MODE_PARTICLE) continue;
					// Touch y counts down from the top, while GL y counts up from the bottom, so
					// it is flipped before comparing with screen positions.
					float dist = Vector2D.GetDistance(TouchEventX, ScreenHeight-TouchEventY, bubble[i].Screen.x, bubble[i].Screen.y);
					if(Dist == -1 || Dist > dist){
						Dist = dist;
						Target = i;
					}
				}
				if(Dist != -1){
					// The touch pops the bubble only if it lies within the bubble's radius plus a
					// 30-pixel margin; the trigger is cleared whether or not it hits.
					if(Dist < 30.0f + bubble[Target].Width/2.0f){
						bubble[Target].Destroy();
					}
				}
				TouchTrigger = false;
			}	// Touch
			
			Timer++;
							
			if(BubbleBehavior.equals("auto")){
				if(Random(0,100)<80){
					for(int i=0;i<BUBBLE_MAX;i++){
						if(!bubble[i].Valid){
							bubble[i].CreateAuto(false);
							break;
						}
					}
				}
			}else{
				// ランダムに生成
				switch(Mode){
					// Burst cycle: mode 1 spawns with about 80 percent chance per step for 60
					// steps, then mode 0 rests for 120 steps.
					case 0:
						if(Timer >= 120){
							Mode = 1;
							Timer = 0;
						}
						break;
					case 1:
						if(Random(0,100)<80){
							CreateBubble();
						}
						if(Timer >= 60){
							Mode = 0;
							Timer = 0;
						}
						break;
				}
			}
			
			// Scroll-induced drift fades by 2 percent per step after the swipe stops.
			Swell *= 0.98f;
		}	// Update()
		
		void Draw(GL10 gl)
		{
			// Swaps the bubble texture only when the requested blend mode changes: the
			// alpha-blended image for mode 0, the additive image otherwise.
			if(AlphaMode != RequestAlphaMode){
				AlphaMode = RequestAlphaMode;
				if(AlphaMode==0){
					Vertex.LoadAlpha(gl,Resource,R.drawable.bubble);
				}else{
					Vertex.Load(gl,Resource,R.drawable.bubble_add);
				}
			}
			
			for(int i=0;i<BUBBLE_MAX;i++){
				if(bubble[i].Enable==false) continue;
				if(bubble[i].Mode!=MODE_BROKEN && bubble[i].Mode!=MODE_PARTICLE){
					// These calls only fill the buffers; the actual draws follow below in a fixed
					// order: reflections, then broken sprites, then bubbles.
					bubble[i].DrawReflection(BgVertex,Scale);
				}
				bubble[i].Draw(Vertex, BrokenVertex, Scale);
			}
			
			// The reflection fans have no texture of their own and sample the bound background
			// texture, which gives the mirrored-background look.
			BackGround.BindTexture(gl);
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			
			if(Reflection!=0){
				BgVertex.Draw(gl);
			}
			
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
			BrokenVertex.Draw(gl);
				
			if(AlphaMode==0){
				gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			}else{
				gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
			}
			Vertex.Draw(gl);
			
		}	// Draw()
	
	}	// class
	
	// setter,getter
	
	public void release()
	{
	}
	
	void SetBubbleCount(int count)
	{
		// The count is clamped to 1..BUBBLE_MAX before the enabled flags are reshuffled.
		bubbleMng.SetCount(Limit(count,1,BUBBLE_MAX));
	}
	
	void SetBubbleScale(int percent)
	{
		bubbleMng.Scale = percent/100.0f;
	}
	
	void SetBubbleSpeed(int speed)
	{
		bubbleMng.Speed = speed;
	}
	
	void SetBubbleDir(int dir)
	{
		bubbleMng.Dir = dir;
	}
	
	void SetFirstRun(long time)
	{
	}
	
	// フリーバージョン
	void SetFreeVersion()
	{
		FreeVersion = true;
	}
	
	boolean IsFreeVersion()
	{
		return FreeVersion; 
	}
	
	void SetClimb(boolean value)
	{
		Climb = value;
	}
	
	void SetReflection(int alpha)
	{
		Reflection = alpha;
	}
	
	void SetAlphaMode(int Mode)
	{
		RequestAlphaMode = Mode;
	}
	
	void SetBgMode(int mode)
	{
		BgMode = mode;
	}
	
	void SetGradation0(int src)
	{
		// Forces full opacity whatever alpha the caller passes.
		GradationColor[0] = 0xff000000|src;
	}
	
	void SetGradation1(int src)
	{
		GradationColor[1] = 0xff000000|src;
	}
	
	void SetBGImage(String filename)
	{
		BGImage = filename;
		OrderLoadBackGround = true;
	}
	
	float Orientation_x,Orientation_y,Orientation_z;
	
	void SetOrientation(float x,float y,float z)
	{
		Orientation_x = x;
		Orientation_y = y;
		Orientation_z = z;
	}
	
	void SetBubbleBehavior(String value)
	{
		bubbleMng.BubbleBehavior = value;
	}
	
	void TouchEvent(int action,int x,int y)
	{
		TouchEventX = x;
		TouchEventY = y;
		if(action==MotionEvent.ACTION_DOWN){
			// Only the first DOWN of a press arms the trigger; repeated DOWN events before an UP
			// do not pop more bubbles.
			if(Touch==false){
				TouchTrigger = true;
			}
			Touch = true;
		}
		if(action==MotionEvent.ACTION_UP) Touch = false;
	}
	
	public void Update()
	{
		bubbleMng.Update();
		GradationTimer += 0.01f;
	}
	
	private float GradationTimer = 0;
	
	// グラデーションまたは任意の画像を背景に描画
	void DrawBackGround(GL10 gl)
	{
		// When no image texture exists yet, a reload is requested for the next frame and nothing
		// is drawn over the clear colour.
		if(BgMode==MyWallpaperService.BG_MODE_IMAGE || BgMode==MyWallpaperService.BG_MODE_IMAGE_SCROLL){
			if(BackGround.Texture==0){
				OrderLoadBackGround = true;
				return;
			}
		}
		
		switch(BgMode){
			case MyWallpaperService.BG_MODE_GRADATION:
				int color0 = GradationColor[0] | 0xff000000;
				int color1 = GradationColor[1] | 0xff000000;
				
				gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
				
				for(int i=0;i<BG_JOINT_COUNT;i++){
					float x =ScreenWidth*(i/(float)(BG_JOINT_COUNT-1));
					
					float adj = (float) Math.sin(GradationTimer+i*0.2f);
					// Builds a triangle strip of 10 columns, each running from the bottom edge to
					// a wavy top; 0.6H - 0.2H*sin keeps that top between 0.4 and 0.8 of the
					// height.
					BgGradation.SetVertex((int)x, ScreenHeight*0.6f - ScreenHeight*0.2f*adj,0.0f);
					BgGradation.SetColor(color0);
					
					BgGradation.SetVertex((int)x, 0, 0.0f);
					BgGradation.SetColor(color1);
				}
				
				BgGradation.Draw(gl);
				
				break;
			case MyWallpaperService.BG_MODE_IMAGE:
				// 画像の向きに合わせたテクスチャ座標を設定する
				BackGround.SetST(Exif.GetOrientationST(BgOrientation));
				BackGround.Draw(gl,(ScreenWidth-BgWidth)/2,(ScreenHeight-BgHeight)/2,BgWidth,BgHeight);
				break;
			case MyWallpaperService.BG_MODE_IMAGE_SCROLL:
				BackGround.SetST(Exif.GetOrientationST(BgOrientation));
				BackGround.Draw(gl,
								(ScreenWidth*2-BgWidth)/2 + LastOffsetX,
								(ScreenHeight-BgHeight)/2,
								BgWidth,BgHeight);
				break;
		}
	}	// DrawBackGround()
	
	public void Draw(GL10 gl)
	{
		int clearcolor = GradationColor[0];
		
		//クリア色を指定する(0xFF000000の場合は真っ黒)
		float r = ((clearcolor >> 0 ) & 0xFF) / 255.0f;
		float g = ((clearcolor >> 8 ) & 0xFF) / 255.0f;
		float b = ((clearcolor >> 16) & 0xFF) / 255.0f;
		
		gl.glClearColor(r, g, b, 0.0f);
   		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
   		
		DrawBackGround(gl);
		bubbleMng.Draw(gl);
	}
	
	int GetTime()
	{
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day  = calendar.get(Calendar.DAY_OF_MONTH);
		// Packs the date into one integer with a zero-based month, so month index 2 and day 5 give
		// year*10000 + 205.
		return year*10000+month*100+day;
	}
	
	@Override
	public void SetOffsetsChanged(int offset_x,int offset_y)
	{
		// Offsets are ignored until the surface size is known, and the first one after a resize
		// only sets the baseline, so no jump is added.
		if(ScreenWidth==0) return;
		if(LastOffsetValid==false){
			LastOffsetX = offset_x;
			LastOffsetValid = true;
		}
		// Adds the offset change as a fraction of the screen width: a move of -540 on a width of
		// 1080 adds -0.5, which is -2.5 px per step through Swell*5.
		bubbleMng.Swell += ((offset_x-LastOffsetX) / (float)ScreenWidth);
		LastOffsetX = offset_x;
	}
	
	@Override
	public void onDrawFrame(GL10 gl)
	{
		long now = SystemClock.uptimeMillis();
		
		if(OrderLoadBackGround){
			// LoadBackGround returns false only when an image file fails to load, so the load is
			// retried every frame until it succeeds.
			if(LoadBackGround(gl)) OrderLoadBackGround = false;
		}
		
		float DrawInterval = 1000.0f / 30.0f;
		
		RestTime += (now-LastTime);
		
		// Fixed 33.3 ms step: 100 ms of elapsed time gives 3 updates, and any leftover time
		// carries into the next frame.
		int Run = (int) (RestTime / DrawInterval);
		
		int org_run = Run;
		
		int UpdateLimit = 10;
		
		if(Run>UpdateLimit) Run = UpdateLimit;
		
		// 更新
		for(int i=0;i<Run;i++) Update();
		
		Draw(gl);
		
		// Subtracts the uncapped step count, so steps dropped by the limit of 10 are discarded and
		// not replayed on later frames.
		RestTime = (long) (RestTime-org_run*DrawInterval);
		LastTime = now;
	}
	
	void SetBgWidth()
	{
		BgWidth = ScreenWidth;
		BgHeight = ScreenHeight;
		
		int width,height;
		
		// Rotated photos swap texture width and height so they are fitted in their displayed
		// orientation.
		if(BgOrientation==ExifInterface.ORIENTATION_ROTATE_90 || BgOrientation==ExifInterface.ORIENTATION_ROTATE_270) {
			width = BackGround.TexHeight;
			height = BackGround.TexWidth;
		}else{
			width = BackGround.TexWidth;
			height = BackGround.TexHeight;
		}
		
		if(BgMode==MyWallpaperService.BG_MODE_IMAGE){
			if(ScreenWidth==0 || ScreenHeight==0 || width==0 || height==0) return;
			
			float rateW = ScreenHeight / (float)ScreenWidth;
			float rateH = height / (float)width;
			float mag = 1;
			// Scales to cover the screen: a 1000x1000 image on a 1080x1920 screen takes the else
			// branch, with mag 1.92, and becomes 1920x1920, overflowing sideways.
			if(rateW < rateH){
				mag = ScreenWidth / (float)width;
			}else{
				mag = ScreenHeight / (float)height;
			}
			BgWidth = (int)(width*mag);
			BgHeight = (int)(height*mag);
		}
		if(BgMode==MyWallpaperService.BG_MODE_IMAGE_SCROLL){
			if(ScreenWidth==0 || ScreenHeight==0 || width==0 || height==0) return;
			
			// Scroll mode fits against a target twice the screen width, to match the double-wide
			// centring in DrawBackGround.
			float rateW = ScreenHeight / ((float)ScreenWidth*2);
			float rateH = height / (float)width;
			float mag = 1;
			if(rateW < rateH){
				mag = (ScreenWidth*2) / (float)width;
			}else{
				mag = ScreenHeight / (float)height;
			}
			BgWidth = (int)(width*mag);
			BgHeight = (int)(height*mag);
		}
	}
	
	boolean LoadBackGround(GL10 gl)
	{
		// A null or empty name loads nothing, but the size is still refitted and success is
		// returned.
		if(BGImage != null && BGImage.length()!=0){
			// A leading '@' selects a bundled drawable: "@tree" selects one and any other '@' name
			// the other, with the orientation reset to 0.
			if(BGImage.charAt(0)=='@'){
				BgOrientation = 0;
				if(BGImage.equals("@tree")){
					BackGround.Load(gl,Resource,R.drawable.bg00);
				}else{
					BackGround.Load(gl,Resource,R.drawable.bg01);
				}
			}else{
				System.gc();
				if(!BackGround.Load(gl,BGImage)) return false;
				BgOrientation	= Exif.GetOrientation(BGImage);
				BackGround.CreateST(false);
			}
		}
			
		SetBgWidth();
		
		return true;
	}	// LoadBackGround()
	
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
	}
	
	void InitGL(GL10 gl)
	{
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glDisable(GL10.GL_ALPHA_TEST);
		
		gl.glDepthFunc(GL10.GL_LEQUAL);
		
		//クリア色を指定する
		gl.glClearColor(0.0f, 0.0f, 0.0f, 0);
		//Depthバッファのクリア値
		gl.glClearDepthf(1.0f);
		
		//カリングを無効化
		gl.glDisable(GL10.GL_CULL_FACE);
		
		gl.glShadeModel(GL10.GL_SMOOTH);
		
		//正面が、左回りという指定
		gl.glFrontFace(GL10.GL_CCW);
		
		//頂点配列を有効に
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		//テクスチャ座標配列を有効に
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	
		//テクスチャの補間方法
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		
		// ループしない設定
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
	}
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		boolean init = false;
		
		if(width==0 && height==0) return;
		
		if(width!=ScreenWidth || height!=ScreenHeight){
			init = true;
		}
		
		RestTime = 0;
		LastTime = SystemClock.uptimeMillis();
		
		ScreenWidth = width;
		ScreenHeight = height;
		
		LastOffsetValid = false;
		
		// 画面解像度に応じた係数
		ScreenRate = width * height / (1024.0f * 600.0f);
		if(ScreenRate > 1.0f) ScreenRate = 1.0f;
		
		//glViewortの定義（引数は左下の座標とサイズ）
		gl.glViewport(0, 0, width, height);
		
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		
		// One GL unit is one pixel, with the origin at the bottom left, which every screen
		// coordinate in this renderer assumes.
		GLU.gluOrtho2D(gl, 0, width, 0, height);
	
		// GL state, textures and buffers are created once; InitGL must run first so later drawing
		// uses its blend and client-array setup.
		if(InitFlag==false){
			InitFlag = true;
			
			InitGL(gl);
			
			profiler.Init(gl,Resource);
			
			LoadBackGround(gl);
			
			bubbleMng.Load(gl);
			
			BgGradation.CreateVertex(GL10.GL_TRIANGLE_STRIP,BG_JOINT_COUNT*2,false);
			BgGradation.CreateColor(false);
		}
		
		// Only a real size change respawns auto bubbles and refits the background, so redundant
		// surface-change calls leave the scene alone.
		if(init){
			bubbleMng.Init();
			
			SetBgWidth();
		}
	}
	
	MyRenderer(Resources res,SharedPreferences pref)
	{
		Resource = res;
	}	// MyRenderer()
	
}	// class
