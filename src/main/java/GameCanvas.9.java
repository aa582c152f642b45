/**
 * Holds the current level's cell grid, overlay, pixel size and the unit references a level sets
 * up. loadLevel replaces this state each time it is called.
 */
public final class GameCanvas extends BaseCanvas{

   /**
    * Static and not final, so a write from any instance changes the value for every GameCanvas.
    */
   public static byte emptyValue=(byte)32;
   public int centerX;
   /**
    * Static and not final, so it is shared by all instances and can be changed at run time.
    */
   public static int bufferSize=2048;
   /**
    * Built during class initialisation, so BaseCanvas.getString must already be usable when
    * GameCanvas is first loaded.
    */
   public static String[] overlayLabels={BaseCanvas.getString(55),BaseCanvas.getString(56)};
   public int pixelWidth;
   public int pixelHeight;
   public int cols;
   public int rows;
   /**
    * Outer index is the row and inner index the column: grid[r] holds one row of cols bytes. Cells
    * never assigned in the builders below stay 0, because Java zero-fills new byte arrays.
    */
   public byte[][] flags;
   /**
    * Holds one byte per cell. It is reallocated and passed to fillGrid with 0 at the end of every
    * load.
    */
   public byte[][] cellOverlay;
   private boolean loaded;
   /**
    * This array is never allocated in this method, yet levels 1 to 5 write units[0]. It must
    * already exist before loadLevel runs with any of those levels, or the write throws
    * NullPointerException.
    */
   public LevelInfo[] units;
   public Icon[] animations;
   public int bannerTimer;
   public boolean bannerOut;
   private boolean confirmed;
   /**
    * Set only by level 5 and cleared by every other load.
    */
   public LevelInfo leftUnit;
   public LevelInfo rightUnit;
   public LevelInfo centerUnit; 
   /**
    * Set by levels 0 and 5 and cleared by every other load.
    */
   public LevelInfo cursorUnit;

   // Loads level layout, sprite placements, and initial state for the given level
   private void loadLevel(byte level){
      // levels 5 and 6 keep the current map and center unit
      if((level!=5)&&(level!=6))flags=null;
      if((level!=5)&&(level!=6))centerUnit=null;
      // These three fields are cleared for every level, 5 and 6 included. Only case 0 (cursorUnit)
      // and case 5 (all three) set any of them again.
      leftUnit=null;
      cursorUnit=null;
      rightUnit=null;
      // grid and row1 to row15 are declared inside case 0, and row16 to row20 inside case 1, but a
      // switch body is one scope, so later cases reuse these names. Each case must assign a
      // variable before reading it. A level outside 0..6 reaches default with flags and centerUnit
      // already null, while cols and rows keep whatever the previous level set.
      switch(level){
         case 0:
            cols=20;
            rows=20;
            byte[][] grid=new byte[20][];
            byte[] row1=new byte[20];
            // Only the listed indices are set, so row1[19] here stays 0. The same holds for every
            // unlisted index in these row builders.
            row1[0]=0x25;row1[1]=0x25;row1[2]=0x25;row1[3]=0x25;row1[4]=0x25;row1[5]=0x25;row1[6]=0x25;row1[7]=0x25;row1[8]=0x25;row1[9]=0x25;row1[10]=0x25;row1[11]=0x25;row1[12]=0x25;row1[13]=0x25;row1[14]=0x25;row1[15]=0x2f;row1[16]=0x30;row1[17]=0x53;row1[18]=0x53;grid[0]=row1;
            byte[] row2=new byte[20];
            row2[0]=0x22;row2[1]=0x22;row2[2]=0x22;row2[3]=0x22;row2[4]=0x22;row2[5]=0x22;row2[6]=0x22;row2[7]=0x22;row2[8]=0x22;row2[9]=0x22;row2[10]=0x22;row2[11]=0x22;row2[12]=0x22;row2[13]=0x22;row2[14]=0x22;row2[15]=0x27;row2[16]=0x2d;row2[17]=0x52;grid[1]=row2;
            byte[] row3=new byte[20];
            row3[0]=0x21;row3[1]=0x21;row3[2]=0x21;row3[3]=0x21;row3[4]=0x21;row3[5]=0x21;row3[6]=0x21;row3[7]=0x21;row3[8]=0x2f;row3[9]=0x30;row3[10]=0x21;row3[11]=0x21;row3[12]=0x21;row3[13]=0x21;row3[14]=0x21;row3[15]=0x27;row3[16]=0x2d;grid[2]=row3;
            byte[] row4=new byte[20];
            row4[0]=0x25;row4[1]=0x25;row4[2]=0x25;row4[3]=0x25;row4[4]=0x25;row4[5]=0x29;row4[6]=0x21;row4[7]=0x21;row4[8]=0x21;row4[9]=0x22;row4[10]=0x21;row4[11]=0x21;row4[12]=0x26;row4[13]=0x25;row4[14]=0x25;row4[15]=0x27;row4[16]=0x2d;row4[18]=0x1;row4[19]=0x4;grid[3]=row4;
            byte[] row5=new byte[20];
            row5[0]=0x23;row5[1]=0x23;row5[2]=0x23;row5[3]=0x23;row5[4]=0x23;row5[5]=0x27;row5[6]=0x21;row5[7]=0x21;row5[8]=0x21;row5[9]=0x21;row5[10]=0x21;row5[11]=0x21;row5[12]=0x27;row5[13]=0x22;row5[14]=0x22;row5[15]=0x27;row5[16]=0x2d;row5[18]=0x2;row5[19]=0x5;grid[4]=row5;
            byte[] row6=new byte[20];
            row6[0]=0x23;row6[1]=0x23;row6[2]=0x23;row6[3]=0x23;row6[4]=0x23;row6[5]=0x26;row6[6]=0x25;row6[7]=0x24;row6[8]=0x21;row6[9]=0x21;row6[10]=0x21;row6[11]=0x25;row6[12]=0x27;row6[13]=0x21;row6[14]=0x21;row6[15]=0x27;row6[16]=0x2d;row6[18]=0x2;row6[19]=0x5;grid[5]=row6;
            byte[] row7=new byte[20];
            row7[0]=0x23;row7[1]=0x23;row7[2]=0x23;row7[3]=0x23;row7[4]=0x23;row7[5]=0x27;row7[6]=0x22;row7[7]=0x22;row7[8]=0x21;row7[9]=0x21;row7[10]=0x21;row7[11]=0x21;row7[12]=0x27;row7[13]=0x21;row7[14]=0x21;row7[15]=0x27;row7[16]=0x2d;row7[18]=0x2;row7[19]=0x5;grid[6]=row7;
            byte[] row8=new byte[20];
            row8[0]=0x23;row8[1]=0x23;row8[2]=0x23;row8[3]=0x23;row8[4]=0x23;row8[5]=0x28;row8[6]=0x21;row8[7]=0x21;row8[8]=0x21;row8[9]=0x21;row8[10]=0x21;row8[11]=0x21;row8[12]=0x28;row8[13]=0x21;row8[14]=0x21;row8[15]=0x27;row8[16]=0x2d;row8[18]=0x2;row8[19]=0x5;grid[7]=row8;
            grid[8]=new byte[]{0x25,0x25,0x24,0x12,0x1d,0x1b,0x21,0x21,0x21,0x21,0x21,0x21,0x22,0x21,0x21,0x28,0x2d,0x4,0xd,0x5};
            grid[9]=new byte[]{0x1d,0x1d,0x1d,0xe,0x15,0x10,0x21,0x21,0x21,0x21,0x21,0x21,0x21,0x21,0x21,0x2a,0x2a,0x5,0x5,0xc};
            grid[10]=new byte[]{0x14,0x14,0x14,0x1a,0x15,0x10,0x21,0x21,0x21,0x21,0x21,0x21,0x21,0x21,0x21,0x2b,0x2b,0x5,0x5,0x8};
            grid[11]=new byte[]{0x25,0x25,0x24,0x13,0x14,0x1c,0x21,0x21,0x21,0x21,0x21,0x21,0x21,0x21,0x21,0x29,0x2d,0x6,0x6,0x9};
            byte[] row9=new byte[20];
            row9[0]=0x23;row9[1]=0x23;row9[2]=0x23;row9[3]=0x23;row9[4]=0x23;row9[5]=0x29;row9[6]=0x21;row9[7]=0x21;row9[8]=0x21;row9[9]=0x21;row9[10]=0x21;row9[11]=0x21;row9[12]=0x29;row9[13]=0x21;row9[14]=0x21;row9[15]=0x27;row9[16]=0x2d;grid[12]=row9;
            byte[] row10=new byte[20];
            row10[0]=0x23;row10[1]=0x23;row10[2]=0x23;row10[3]=0x23;row10[4]=0x23;row10[5]=0x27;row10[6]=0x21;row10[7]=0x21;row10[8]=0x21;row10[9]=0x21;row10[10]=0x21;row10[11]=0x21;row10[12]=0x27;row10[13]=0x21;row10[14]=0x21;row10[15]=0x27;row10[16]=0x2d;grid[13]=row10;
            byte[] row11=new byte[20];
            row11[0]=0x23;row11[1]=0x23;row11[2]=0x23;row11[3]=0x23;row11[4]=0x23;row11[5]=0x26;row11[6]=0x25;row11[7]=0x24;row11[8]=0x21;row11[9]=0x21;row11[10]=0x21;row11[11]=0x25;row11[12]=0x27;row11[13]=0x21;row11[14]=0x21;row11[15]=0x27;row11[16]=0x2d;row11[17]=0x52;row11[19]=0x52;grid[14]=row11;
            byte[] row12=new byte[20];
            row12[0]=0x23;row12[1]=0x23;row12[2]=0x23;row12[3]=0x23;row12[4]=0x23;row12[5]=0x27;row12[6]=0x22;row12[7]=0x22;row12[8]=0x21;row12[9]=0x21;row12[10]=0x21;row12[11]=0x21;row12[12]=0x27;row12[13]=0x21;row12[14]=0x21;row12[15]=0x27;row12[16]=0x2d;row12[17]=0x53;grid[15]=row12;
            byte[] row13=new byte[20];
            row13[0]=0x25;row13[1]=0x25;row13[2]=0x25;row13[3]=0x25;row13[4]=0x25;row13[5]=0x28;row13[6]=0x21;row13[7]=0x21;row13[8]=0x21;row13[9]=0x21;row13[10]=0x21;row13[11]=0x21;row13[12]=0x25;row13[13]=0x25;row13[14]=0x25;row13[15]=0x27;row13[16]=0x2d;grid[16]=row13;
            byte[] row14=new byte[20];
            row14[0]=0x22;row14[1]=0x22;row14[2]=0x22;row14[3]=0x22;row14[4]=0x22;row14[5]=0x22;row14[6]=0x21;row14[7]=0x21;row14[8]=0x2f;row14[9]=0x30;row14[10]=0x21;row14[11]=0x21;row14[12]=0x22;row14[13]=0x22;row14[14]=0x22;row14[15]=0x27;row14[16]=0x2d;grid[17]=row14;
            byte[] row15=new byte[20];
            row15[0]=0x21;row15[1]=0x21;row15[2]=0x21;row15[3]=0x21;row15[4]=0x21;row15[5]=0x21;row15[6]=0x21;row15[7]=0x21;row15[8]=0x21;row15[9]=0x22;row15[10]=0x21;row15[11]=0x21;row15[12]=0x21;row15[13]=0x21;row15[14]=0x21;row15[15]=0x27;row15[16]=0x2d;row15[17]=0x53;grid[18]=row15;
            grid[19]=new byte[]{0x25,0x25,0x25,0x25,0x25,0x25,0x25,0x25,0x25,0x25,0x25,0x25,0x25,0x25,0x25,0x2f,0x30,0x52,0x53,0x52};
            flags=grid;
            // Level 0 sets centerUnit and cursorUnit but never writes units[0], unlike levels 1 to
            // 5. Whatever units[0] held before is left there.
            centerUnit=LevelInfo.create((byte)13,(byte)0,9,1,(byte)-1);
            cursorUnit=LevelInfo.create((byte)0,(byte)1,10,7,(byte)17);
            LevelInfo.create((byte)4,(byte)0,10,6,(byte)15);
            LevelInfo.create((byte)3,(byte)0,13,8,(byte)16);
            LevelInfo.create((byte)1,(byte)0,8,7,(byte)18);
            break;
         case 1:
            cols=20;
            rows=20;
            grid=new byte[20][];
            // Each row is a new array, so level 1's rows never share storage with the rows level 0
            // built earlier in the same switch.
            row1=new byte[20];
            row1[0]=0x19;row1[2]=0x12;row1[3]=0x12;row1[4]=0xc;row1[5]=0x17;row1[7]=0x24;row1[8]=0x2a;row1[10]=0x28;row1[11]=0x6;row1[13]=0x12;row1[14]=0x6;row1[15]=0xc;row1[16]=0x19;row1[17]=0x12;row1[19]=0x12;grid[0]=row1;
            row2=new byte[20];
            row2[0]=0x1a;row2[1]=0x1b;row2[2]=0x1b;row2[3]=0x1d;row2[5]=0x6;row2[6]=0x6;row2[7]=0xc;row2[8]=0x2b;row2[9]=0xc;row2[10]=0x28;row2[12]=0x17;row2[15]=0x18;row2[16]=0x1c;row2[18]=0x12;grid[1]=row2;
            row3=new byte[20];
            row3[0]=0x12;row3[1]=0x6;row3[3]=0x19;row3[4]=0x17;row3[5]=0x6;row3[8]=0x2c;row3[9]=0x6;row3[10]=0x29;row3[11]=0x2e;row3[12]=0xc;row3[13]=0xc;row3[14]=0x12;row3[15]=0x19;row3[16]=0xc;row3[18]=0x6;row3[19]=0xc;grid[2]=row3;
            row4=new byte[20];
            row4[0]=0x17;row4[3]=0x19;row4[7]=0x2c;row4[8]=0x12;row4[10]=0x32;row4[11]=0x28;row4[15]=0x19;row4[16]=0x17;row4[17]=0xc;row4[19]=0x6;grid[3]=row4;
            row5=new byte[20];
            row5[1]=0xc;row5[2]=0x6;row5[3]=0x1a;row5[4]=0x1b;row5[5]=0x1d;row5[8]=0xc;row5[9]=0x12;row5[11]=0x28;row5[13]=0x18;row5[14]=0x1b;row5[15]=0x1c;row5[16]=0x6;row5[17]=0xc;row5[18]=0x17;grid[4]=row5;
            row6=new byte[20];
            row6[0]=0x12;row6[1]=0x6;row6[2]=0x27;row6[3]=0x2d;row6[4]=0x2d;row6[5]=0x26;row6[6]=0x2d;row6[7]=0x2e;row6[8]=0xc;row6[11]=0x29;row6[12]=0x2d;row6[13]=0x26;row6[14]=0x2d;row6[15]=0x2e;row6[17]=0x6;row6[18]=0x6;row6[19]=0x17;grid[5]=row6;
            row7=new byte[20];
            row7[0]=0x17;row7[1]=0x17;row7[2]=0x28;row7[5]=0x19;row7[7]=0x28;row7[9]=0x6;row7[10]=0xc;row7[12]=0x12;row7[13]=0x19;row7[15]=0x29;row7[16]=0x2e;row7[19]=0xc;grid[6]=row7;
            row8=new byte[20];
            row8[0]=0x6;row8[1]=0x27;row8[2]=0x2f;row8[3]=0x6;row8[4]=0x17;row8[5]=0x19;row8[7]=0x28;row8[8]=0x6;row8[9]=0x12;row8[10]=0x6;row8[12]=0x6;row8[13]=0x19;row8[14]=0x12;row8[15]=0xc;row8[16]=0x29;row8[17]=0x2e;row8[19]=0x12;grid[7]=row8;
            row9=new byte[20];
            row9[0]=0x6;row9[1]=0x28;row9[2]=0x17;row9[3]=0x6;row9[4]=0xc;row9[5]=0x1a;row9[6]=0x1d;row9[7]=0x28;row9[10]=0xc;row9[11]=0x6;row9[12]=0x6;row9[13]=0x1a;row9[14]=0x1d;row9[15]=0xc;row9[16]=0x6;row9[17]=0x28;row9[19]=0x6;grid[8]=row9;
            row10=new byte[20];
            row10[0]=0x12;row10[1]=0x28;row10[2]=0xc;row10[6]=0x1a;row10[7]=0x25;row10[8]=0x1b;row10[9]=0x1d;row10[10]=0xc;row10[12]=0x12;row10[13]=0xc;row10[14]=0x1a;row10[15]=0x1d;row10[16]=0x12;row10[17]=0x28;row10[19]=0x17;grid[9]=row10;
            row11=new byte[20];
            row11[0]=0x2d;row11[1]=0x2f;row11[2]=0x12;row11[3]=0x12;row11[7]=0x28;row11[9]=0x19;row11[12]=0x27;row11[13]=0x2d;row11[14]=0x2d;row11[15]=0x26;row11[16]=0x2d;row11[17]=0x2f;row11[18]=0x17;row11[19]=0x6;grid[10]=row11;
            row12=new byte[20];
            row12[0]=0x6;row12[1]=0xc;row12[3]=0x12;row12[4]=0xc;row12[7]=0x28;row12[8]=0x17;row12[9]=0x19;row12[11]=0x30;row12[12]=0x28;row12[14]=0x6;row12[15]=0x19;row12[18]=0xc;row12[19]=0x12;grid[11]=row12;
            row13=new byte[20];
            row13[0]=0x6;row13[1]=0x24;row13[2]=0x2a;row13[3]=0x17;row13[4]=0x6;row13[7]=0x29;row13[8]=0x2d;row13[9]=0x26;row13[10]=0x2d;row13[11]=0x2d;row13[12]=0x2f;row13[13]=0x18;row13[14]=0x1b;row13[15]=0x1c;row13[17]=0x6;row13[19]=0x6;grid[12]=row13;
            row14=new byte[20];
            row14[0]=0x17;row14[1]=0x12;row14[2]=0x2b;row14[3]=0x17;row14[5]=0xc;row14[9]=0x19;row14[10]=0xc;row14[11]=0x6;row14[13]=0x19;row14[14]=0x6;row14[16]=0xc;row14[17]=0xc;row14[18]=0x27;row14[19]=0x2d;grid[13]=row14;
            row15=new byte[20];
            row15[1]=0x17;row15[2]=0x24;row15[3]=0x2a;row15[4]=0xc;row15[7]=0x6;row15[8]=0x30;row15[9]=0x1a;row15[10]=0x1b;row15[11]=0x1b;row15[12]=0x1d;row15[13]=0x19;row15[14]=0x30;row15[16]=0x6;row15[17]=0x6;row15[18]=0x28;row15[19]=0x6;grid[14]=row15;
            byte[] row16=new byte[20];
            row16[0]=0x17;row16[2]=0x12;row16[3]=0x2b;row16[6]=0x6;row16[8]=0x27;row16[9]=0x2d;row16[10]=0x2e;row16[12]=0x1a;row16[13]=0x1c;row16[14]=0x12;row16[15]=0x27;row16[16]=0x2d;row16[17]=0x2d;row16[18]=0x2f;grid[15]=row16;
            byte[] row17=new byte[20];
            row17[1]=0x12;row17[2]=0x17;row17[3]=0x2b;row17[8]=0x28;row17[9]=0xc;row17[10]=0x28;row17[12]=0xc;row17[13]=0x24;row17[14]=0x2a;row17[15]=0x28;row17[16]=0x6;row17[17]=0xc;row17[18]=0x17;row17[19]=0xc;grid[16]=row17;
            byte[] row18=new byte[20];
            row18[0]=0x6;row18[3]=0x2c;row18[4]=0x33;row18[5]=0x27;row18[6]=0x2d;row18[7]=0x2d;row18[8]=0x2f;row18[9]=0x6;row18[10]=0x28;row18[11]=0xc;row18[12]=0xc;row18[14]=0x2b;row18[15]=0x28;row18[18]=0xc;grid[17]=row18;
            byte[] row19=new byte[20];
            row19[2]=0x2c;row19[4]=0x12;row19[5]=0x28;row19[7]=0x12;row19[9]=0x6;row19[10]=0x28;row19[13]=0x12;row19[14]=0x2b;row19[15]=0x29;row19[16]=0x2d;row19[17]=0x2e;row19[18]=0x12;grid[18]=row19;
            byte[] row20=new byte[20];
            row20[0]=0x12;row20[1]=0x6;row20[2]=0x2b;row20[3]=0x12;row20[4]=0x12;row20[5]=0x28;row20[6]=0x17;row20[8]=0x17;row20[9]=0x12;row20[10]=0x28;row20[12]=0x6;row20[13]=0x12;row20[14]=0x2c;row20[16]=0x6;row20[17]=0x28;row20[18]=0x12;row20[19]=0xc;grid[19]=row20;
            flags=grid;
            // Level 1 writes units[0] but not centerUnit, so centerUnit stays null after this
            // level because it was cleared at the top.
            units[0]=LevelInfo.create((byte)4,(byte)0,11,16,(byte)15);
            LevelInfo.create((byte)1,(byte)0,8,18,(byte)18);
            LevelInfo.create((byte)3,(byte)0,10,17,(byte)16);
            LevelInfo.create((byte)0,(byte)0,12,17,(byte)17);
            LevelInfo.create((byte)6,(byte)0,10,13,(byte)20);
            // In every call in this method, a second argument of 1 goes with a last argument of
            // -1. Calls whose second argument is 0 pass a non-negative last argument, except
            // centerUnit in level 0.
            LevelInfo.create((byte)9,(byte)1,10,10,(byte)-1);
            LevelInfo.create((byte)9,(byte)1,12,10,(byte)-1);
            LevelInfo.create((byte)9,(byte)1,7,7,(byte)-1);
            LevelInfo.create((byte)9,(byte)1,11,6,(byte)-1);
            LevelInfo.create((byte)8,(byte)1,16,5,(byte)-1);
            LevelInfo.create((byte)8,(byte)1,17,6,(byte)-1);
            LevelInfo.create((byte)2,(byte)1,5,3,(byte)-1);
            LevelInfo.create((byte)2,(byte)1,7,2,(byte)-1);
            break;
         case 2:
            cols=15;
            rows=15;
            grid=new byte[15][];
            row1=new byte[15];
            row1[0]=0xe;row1[1]=0xe;row1[2]=0xe;row1[3]=0xe;row1[4]=0x14;row1[5]=0x17;row1[7]=0x6;row1[10]=0x17;row1[11]=0x17;row1[13]=0x12;row1[14]=0x12;grid[0]=row1;
            row2=new byte[15];
            row2[0]=0x9;row2[1]=0xf;row2[2]=0xf;row2[3]=0xf;row2[4]=0x15;row2[5]=0x17;row2[6]=0x6;row2[7]=0x6;row2[8]=0x12;row2[10]=0x12;row2[13]=0x17;row2[14]=0x17;grid[1]=row2;
            row3=new byte[15];
            row3[0]=0x4;row3[1]=0x10;row3[2]=0xa;row3[3]=0x10;row3[4]=0x16;row3[5]=0x2a;row3[7]=0x6;row3[13]=0xc;row3[14]=0x17;grid[2]=row3;
            row4=new byte[15];
            row4[2]=0xc;row4[5]=0x2b;row4[7]=0x12;row4[12]=0xc;grid[3]=row4;
            row5=new byte[15];
            row5[0]=0xc;row5[3]=0x17;row5[4]=0xc;row5[5]=0x2c;row5[7]=0x17;row5[12]=0x6;row5[14]=0x6;grid[4]=row5;
            row6=new byte[15];
            row6[1]=0x6;row6[2]=0x17;row6[3]=0x6;row6[4]=0x17;row6[5]=0x24;row6[6]=0x2a;row6[8]=0x12;row6[12]=0x6;grid[5]=row6;
            row7=new byte[15];
            row7[0]=0x2d;row7[1]=0x2d;row7[2]=0x2e;row7[4]=0x6;row7[5]=0xc;row7[6]=0x2b;row7[8]=0x6;row7[11]=0x27;row7[12]=0x2d;row7[13]=0x2d;row7[14]=0x2d;grid[6]=row7;
            row8=new byte[15];
            row8[0]=0x24;row8[1]=0x2a;row8[2]=0x28;row8[6]=0x2b;row8[8]=0x17;row8[9]=0x17;row8[11]=0x28;grid[7]=row8;
            row9=new byte[15];
            row9[1]=0x2b;row9[2]=0x29;row9[3]=0x2d;row9[4]=0x2e;row9[6]=0x2c;row9[8]=0x6;row9[11]=0x28;row9[12]=0x17;row9[14]=0x6;grid[8]=row9;
            row10=new byte[15];
            row10[1]=0x24;row10[2]=0x2a;row10[3]=0xc;row10[4]=0x28;row10[5]=0x2c;row10[7]=0x6;row10[11]=0x28;row10[12]=0x17;row10[14]=0xc;grid[9]=row10;
            row11=new byte[15];
            row11[0]=0x6;row11[2]=0x2b;row11[3]=0x17;row11[4]=0x28;row11[6]=0x6;row11[8]=0x27;row11[9]=0x2d;row11[10]=0x2d;row11[11]=0x2f;row11[12]=0x12;row11[13]=0x12;row11[14]=0x6;grid[10]=row11;
            row12=new byte[15];
            row12[0]=0x6;row12[1]=0x12;row12[2]=0x2b;row12[3]=0x17;row12[4]=0x29;row12[5]=0x2d;row12[6]=0x2d;row12[7]=0x2d;row12[8]=0x2f;row12[9]=0x17;row12[10]=0x6;row12[11]=0x6;row12[14]=0x12;grid[11]=row12;
            // The last three rows of level 2 are left entirely zero-filled.
            row13=new byte[15];
            grid[12]=row13;
            row14=new byte[15];
            grid[13]=row14;
            row15=new byte[15];
            grid[14]=row15;
            flags=grid;
            // The chained assignment makes centerUnit and units[0] the same object. On this 15 by
            // 15 map every call passes third and fourth arguments of at most 14.
            centerUnit=units[0]=LevelInfo.create((byte)4,(byte)0,8,3,(byte)15);
            LevelInfo.create((byte)1,(byte)0,6,3,(byte)18);
            LevelInfo.create((byte)3,(byte)0,8,4,(byte)16);
            LevelInfo.create((byte)0,(byte)0,7,4,(byte)17);
            LevelInfo.create((byte)6,(byte)0,6,1,(byte)20);
            LevelInfo.create((byte)9,(byte)1,9,8,(byte)-1);
            LevelInfo.create((byte)9,(byte)1,8,9,(byte)-1);
            LevelInfo.create((byte)9,(byte)1,9,10,(byte)-1);
            LevelInfo.create((byte)9,(byte)1,8,10,(byte)-1);
            LevelInfo.create((byte)9,(byte)1,7,10,(byte)-1);
            LevelInfo.create((byte)9,(byte)1,4,14,(byte)-1);
            LevelInfo.create((byte)9,(byte)1,3,11,(byte)-1);
            LevelInfo.create((byte)11,(byte)1,7,13,(byte)-1);
            LevelInfo.create((byte)11,(byte)1,5,13,(byte)-1);
            LevelInfo.create((byte)11,(byte)1,1,12,(byte)-1);
            LevelInfo.create((byte)11,(byte)1,2,12,(byte)-1);
            LevelInfo.create((byte)11,(byte)1,4,10,(byte)-1);
            LevelInfo.create((byte)11,(byte)1,4,12,(byte)-1);
            LevelInfo.create((byte)2,(byte)1,7,14,(byte)-1);
            LevelInfo.create((byte)2,(byte)1,2,9,(byte)-1);
            break;
         case 3:
            cols=20;
            rows=20;
            grid=new byte[20][];
            row1=new byte[20];
            row1[1]=0x52;row1[3]=0x52;row1[7]=0x52;row1[8]=0x52;row1[9]=0x16;row1[12]=0x4c;row1[13]=0x4e;row1[14]=0x5;row1[15]=0x8;row1[17]=0x53;row1[18]=0x53;row1[19]=0x53;grid[0]=row1;
            row2=new byte[20];
            row2[1]=0x52;row2[2]=0x53;row2[9]=0x18;row2[12]=0x4d;row2[13]=0x4f;row2[14]=0xb;row2[15]=0x8;row2[16]=0x52;row2[18]=0x52;grid[1]=row2;
            row3=new byte[20];
            row3[0]=0x53;row3[1]=0x52;row3[9]=0x2a;row3[14]=0x2;row3[15]=0x8;grid[2]=row3;
            row4=new byte[20];
            row4[5]=0x29;row4[9]=0x2b;row4[13]=0x1;row4[14]=0xd;row4[15]=0x8;grid[3]=row4;
            row5=new byte[20];
            row5[2]=0x52;row5[3]=0x4;row5[4]=0x7;row5[5]=0x18;row5[6]=0x52;row5[9]=0x27;row5[13]=0x2;row5[14]=0x5;row5[15]=0xa;row5[16]=0x4;row5[17]=0x4;row5[18]=0x4;row5[19]=0x4;grid[4]=row5;
            row6=new byte[20];
            row6[1]=0x4c;row6[2]=0x4e;row6[3]=0x5;row6[4]=0x8;row6[5]=0x16;row6[6]=0x52;row6[7]=0x52;row6[9]=0x16;row6[10]=0x52;row6[13]=0x3;row6[14]=0x6;row6[15]=0x6;row6[16]=0x6;row6[17]=0x6;row6[18]=0x6;row6[19]=0x6;grid[5]=row6;
            row7=new byte[20];
            row7[1]=0x4d;row7[2]=0x4f;row7[3]=0xb;row7[4]=0x8;row7[5]=0x11;row7[6]=0x19;row7[7]=0x25;row7[8]=0x11;row7[9]=0x28;row7[10]=0x52;grid[6]=row7;
            row8=new byte[20];
            row8[3]=0x2;row8[4]=0xa;row8[5]=0x7;row8[6]=0x52;row8[7]=0x53;row8[8]=0x53;grid[7]=row8;
            row9=new byte[20];
            row9[0]=0x52;row9[3]=0x2;row9[4]=0x5;row9[5]=0x8;row9[7]=0x52;row9[13]=0x25;row9[14]=0x19;row9[15]=0x29;grid[8]=row9;
            row10=new byte[20];
            row10[0]=0x52;row10[1]=0x52;row10[2]=0x52;row10[3]=0x2;row10[4]=0x5;row10[5]=0xa;row10[6]=0x4;row10[7]=0x4;row10[8]=0x4;row10[9]=0x7;row10[13]=0x53;row10[14]=0x52;row10[15]=0x16;grid[9]=row10;
            row11=new byte[20];
            row11[2]=0x52;row11[3]=0x3;row11[4]=0x5;row11[5]=0x5;row11[6]=0x5;row11[7]=0x5;row11[8]=0x5;row11[9]=0x8;row11[15]=0x16;grid[10]=row11;
            row12=new byte[20];
            row12[4]=0x3;row12[5]=0x5;row12[6]=0x5;row12[7]=0x5;row12[8]=0x5;row12[9]=0x8;row12[15]=0x2a;grid[11]=row12;
            row13=new byte[20];
            row13[5]=0x3;row13[6]=0x6;row13[7]=0xb;row13[8]=0x5;row13[9]=0x8;row13[15]=0x2b;grid[12]=row13;
            row14=new byte[20];
            row14[7]=0x2;row14[8]=0x5;row14[9]=0x8;row14[15]=0x18;grid[13]=row14;
            row15=new byte[20];
            row15[2]=0x26;row15[3]=0x11;row15[4]=0x19;row15[5]=0x24;row15[7]=0x2;row15[8]=0x5;row15[9]=0x8;row15[15]=0x16;grid[14]=row15;
            row16=new byte[20];
            row16[2]=0x27;row16[3]=0x52;row16[4]=0x52;row16[7]=0x2;row16[8]=0x5;row16[9]=0x8;row16[11]=0x26;row16[12]=0x19;row16[13]=0x11;row16[14]=0x25;row16[15]=0x28;row16[18]=0x52;grid[15]=row16;
            row17=new byte[20];
            row17[2]=0x18;row17[4]=0x53;row17[5]=0x52;row17[7]=0x2;row17[8]=0x5;row17[9]=0x8;row17[11]=0x16;row17[19]=0x52;grid[16]=row17;
            row18=new byte[20];
            row18[0]=0x52;row18[2]=0x18;row18[7]=0xd;row18[8]=0x5;row18[9]=0x8;row18[11]=0x18;row18[16]=0x52;row18[19]=0x52;grid[17]=row18;
            row19=new byte[20];
            row19[2]=0x16;row19[5]=0x4c;row19[6]=0x4e;row19[7]=0x5;row19[8]=0xc;row19[9]=0x9;row19[11]=0x18;row19[14]=0x52;row19[15]=0x53;row19[19]=0x52;grid[18]=row19;
            row20=new byte[20];
            row20[0]=0x52;row20[1]=0x53;row20[2]=0x27;row20[5]=0x4d;row20[6]=0x4f;row20[7]=0x6;row20[8]=0x9;row20[11]=0x27;row20[13]=0x52;row20[14]=0x53;row20[16]=0x52;grid[19]=row20;
            flags=grid;
            centerUnit=units[0]=LevelInfo.create((byte)13,(byte)0,9,17,(byte)13);
            LevelInfo.create((byte)4,(byte)0,7,17,(byte)15);
            LevelInfo.create((byte)4,(byte)0,12,17,(byte)14);
            LevelInfo.create((byte)3,(byte)0,11,18,(byte)16);
            LevelInfo.create((byte)0,(byte)0,13,18,(byte)17);
            LevelInfo.create((byte)6,(byte)0,12,19,(byte)20);
            LevelInfo.create((byte)7,(byte)0,9,19,(byte)22);
            LevelInfo.create((byte)1,(byte)0,7,18,(byte)21);
            LevelInfo.create((byte)5,(byte)0,7,19,(byte)23);
            LevelInfo.create((byte)9,(byte)1,11,1,(byte)-1);
            LevelInfo.create((byte)9,(byte)1,12,1,(byte)-1);
            LevelInfo.create((byte)9,(byte)1,9,1,(byte)-1);
            LevelInfo.create((byte)2,(byte)1,13,9,(byte)-1);
            LevelInfo.create((byte)2,(byte)1,16,7,(byte)-1);
            LevelInfo.create((byte)2,(byte)1,17,7,(byte)-1);
            LevelInfo.create((byte)10,(byte)1,3,8,(byte)-1);
            LevelInfo.create((byte)10,(byte)1,6,4,(byte)-1);
            LevelInfo.create((byte)10,(byte)1,7,4,(byte)-1);
            LevelInfo.create((byte)8,(byte)1,12,12,(byte)-1);
            LevelInfo.create((byte)8,(byte)1,13,12,(byte)-1);
            LevelInfo.create((byte)8,(byte)1,7,11,(byte)-1);
            LevelInfo.create((byte)8,(byte)1,6,11,(byte)-1);
            LevelInfo.create((byte)8,(byte)1,10,6,(byte)-1);
            break;
         case 4:
            cols=20;
            rows=20;
            // Level 4 is written as one literal of 20 rows, each listing all 20 columns, so no
            // cell relies on zero-fill.
            flags=new byte[][]{new byte[]{0x1e,0x1e,0x1e,0x1e,0x1e,0x1e,0x1e,0x1e,0x27,0x1f,0x1f,0x1f,0x1f,0x1f,0x27,0x1e,0x1e,0x1e,0x1e,0x1e},
                     new byte[]{0x1e,0x1e,0x1e,0x1e,0x1e,0x1e,0x1e,0x1e,0x2c,0x1f,0x1f,0x1f,0x1f,0x1f,0x2c,0x1e,0x1e,0x1e,0x26,0x25},
                     new byte[]{0x1e,0x1e,0x1e,0x1e,0x1e,0x26,0x25,0x25,0x28,0x1f,0x1f,0x1f,0x1f,0x1f,0x27,0x1e,0x1e,0x1e,0x27,0x1f},
                     new byte[]{0x1e,0x1e,0x1e,0x1e,0x1e,0x2a,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x27,0x1e,0x1e,0x1e,0x2c,0x1f},
                     new byte[]{0x1e,0x1e,0x1e,0x1e,0x1e,0x2b,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x25,0x25,0x25,0x25,0x28,0x1f},
                     new byte[]{0x1e,0x1e,0x1e,0x1e,0x1e,0x27,0x1f,0x1f,0x2f,0x30,0x1f,0x1f,0x1f,0x1f,0x2a,0x2a,0x1f,0x1f,0x1f,0x1f},
                     new byte[]{0x25,0x25,0x25,0x25,0x25,0x28,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x2b,0x2b,0x1f,0x1f,0x1f,0x1f},
                     new byte[]{0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x26,0x25,0x25,0x25,0x29,0x1f,0x1f,0x1f},
                     new byte[]{0x1f,0x1f,0x5a,0x5b,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x28,0x2d,0x37,0x37,0x27,0x1f,0x1f,0x1f},
                     new byte[]{0x1d,0x1d,0x1d,0x1d,0x1b,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x2c,0x2e,0x37,0x37,0x27,0x1f,0x1f,0x1f},
                     new byte[]{0x14,0x14,0x14,0x14,0x1c,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x2c,0x2e,0x37,0x37,0x27,0x1f,0x1f,0x1f},
                     new byte[]{0x1f,0x1f,0x5a,0x5b,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x29,0x2d,0x37,0x37,0x27,0x1f,0x1f,0x1f},
                     new byte[]{0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x25,0x25,0x25,0x25,0x28,0x1f,0x1f,0x1f},
                     new byte[]{0x25,0x25,0x25,0x25,0x25,0x29,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x2a,0x2a,0x1f,0x1f,0x1f,0x1f},
                     new byte[]{0x1e,0x1e,0x1e,0x1e,0x1e,0x2a,0x1f,0x1f,0x2f,0x30,0x1f,0x1f,0x1f,0x1f,0x2b,0x2b,0x1f,0x1f,0x1f,0x1f},
                     new byte[]{0x1e,0x1e,0x1e,0x1e,0x1e,0x2b,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x26,0x25,0x25,0x25,0x29,0x1f},
                     new byte[]{0x1e,0x1e,0x1e,0x1e,0x1e,0x27,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x1f,0x27,0x1e,0x1e,0x1e,0x2c,0x1f},
                     new byte[]{0x1e,0x1e,0x1e,0x1e,0x1e,0x25,0x25,0x25,0x29,0x1f,0x1f,0x1f,0x1f,0x1f,0x27,0x1e,0x1e,0x1e,0x27,0x1f},
                     new byte[]{0x1e,0x1e,0x1e,0x1e,0x1e,0x1e,0x1e,0x1e,0x2c,0x1f,0x1f,0x1f,0x1f,0x1f,0x2c,0x1e,0x1e,0x1e,0x25,0x25},
                     new byte[]{0x1e,0x1e,0x1e,0x1e,0x1e,0x1e,0x1e,0x1e,0x27,0x1f,0x1f,0x1f,0x1f,0x1f,0x27,0x1e,0x1e,0x1e,0x1e,0x1e}};
            centerUnit=units[0]=LevelInfo.create((byte)13,(byte)0,13,16,(byte)13);
            LevelInfo.create((byte)4,(byte)0,12,17,(byte)15);
            LevelInfo.create((byte)4,(byte)0,14,17,(byte)14);
            LevelInfo.create((byte)3,(byte)0,13,18,(byte)16);
            LevelInfo.create((byte)0,(byte)0,9,17,(byte)17);
            LevelInfo.create((byte)6,(byte)0,9,18,(byte)20);
            LevelInfo.create((byte)7,(byte)0,10,18,(byte)22);
            LevelInfo.create((byte)1,(byte)0,11,19,(byte)21);
            LevelInfo.create((byte)5,(byte)0,7,17,(byte)23);
            LevelInfo.create((byte)1,(byte)0,6,18,(byte)24);
            LevelInfo.create((byte)6,(byte)0,5,19,(byte)25);
            LevelInfo.create((byte)9,(byte)1,1,3,(byte)-1);
            LevelInfo.create((byte)9,(byte)1,2,3,(byte)-1);
            LevelInfo.create((byte)9,(byte)1,17,2,(byte)-1);
            LevelInfo.create((byte)9,(byte)1,18,2,(byte)-1);
            LevelInfo.create((byte)9,(byte)1,18,4,(byte)-1);
            LevelInfo.create((byte)9,(byte)1,11,3,(byte)-1);
            LevelInfo.create((byte)9,(byte)1,9,2,(byte)-1);
            LevelInfo.create((byte)9,(byte)1,6,7,(byte)-1);
            LevelInfo.create((byte)9,(byte)1,11,7,(byte)-1);
            LevelInfo.create((byte)9,(byte)1,13,7,(byte)-1);
            LevelInfo.create((byte)9,(byte)1,11,9,(byte)-1);
            LevelInfo.create((byte)9,(byte)1,1,11,(byte)-1);
            LevelInfo.create((byte)2,(byte)1,3,1,(byte)-1);
            LevelInfo.create((byte)11,(byte)1,0,6,(byte)-1);
            LevelInfo.create((byte)11,(byte)1,3,12,(byte)-1);
            LevelInfo.create((byte)11,(byte)1,17,16,(byte)-1);
            LevelInfo.create((byte)11,(byte)1,1,16,(byte)-1);
            LevelInfo.create((byte)11,(byte)1,16,11,(byte)-1);
            LevelInfo.create((byte)11,(byte)1,15,11,(byte)-1);
            LevelInfo.create((byte)11,(byte)1,12,10,(byte)-1);
            break;
         case 5:
            // The top of the method keeps centerUnit for level 5, but this case replaces it anyway
            // and also writes units[0]. This is the only level that sets leftUnit and rightUnit,
            // so they are non-null only after level 5.
            centerUnit=units[0]=LevelInfo.create((byte)13,(byte)0,4,3,(byte)13);
            leftUnit=LevelInfo.create((byte)4,(byte)0,5,4,(byte)15);
            cursorUnit=LevelInfo.create((byte)4,(byte)0,3,4,(byte)14);
            rightUnit=LevelInfo.create((byte)10,(byte)1,4,7,(byte)-1);
            break;
         case 6:
            // Level 6 builds no map and assigns no unit fields. It keeps flags and centerUnit from
            // the level loaded before it, and leftUnit, cursorUnit and rightUnit stay null.
            LevelInfo.create((byte)9,(byte)1,16,12,(byte)-1);
            LevelInfo.create((byte)9,(byte)1,18,12,(byte)-1);
            LevelInfo.create((byte)9,(byte)1,8,8,(byte)-1);
            LevelInfo.create((byte)11,(byte)1,18,13,(byte)-1);
            LevelInfo.create((byte)11,(byte)1,7,4,(byte)-1);
            LevelInfo.create((byte)2,(byte)1,9,14,(byte)-1);
            LevelInfo.create((byte)2,(byte)1,11,14,(byte)-1);
            LevelInfo.create((byte)2,(byte)1,10,15,(byte)-1);
            LevelInfo.create((byte)2,(byte)1,12,15,(byte)-1);
            LevelInfo.create((byte)2,(byte)1,7,5,(byte)-1);
            LevelInfo.create((byte)2,(byte)1,5,2,(byte)-1);
            LevelInfo.create((byte)10,(byte)1,12,14,(byte)-1);
            LevelInfo.create((byte)10,(byte)1,17,12,(byte)-1);
            LevelInfo.create((byte)10,(byte)1,6,8,(byte)-1);
            LevelInfo.create((byte)10,(byte)1,4,3,(byte)-1);
            LevelInfo.create((byte)8,(byte)1,9,10,(byte)-1);
            LevelInfo.create((byte)8,(byte)1,11,10,(byte)-1);
            LevelInfo.create((byte)8,(byte)1,10,11,(byte)-1);
            LevelInfo.create((byte)8,(byte)1,13,10,(byte)-1);
            break;
         default:
            break;
      }
      // Runs after the switch for every level, including values outside 0..6. By this point the
      // units created above already exist.
      addToCounts((byte)0,(byte)3);
      // Comes after the switch, so it runs once this level's units have been created.
      restoreUnitStats();
      // Each cell is 24 pixels, so a 20-cell map is 480 pixels and the 15-cell map of level 2 is
      // 360. Levels 5 and 6 do not set cols or rows, so they use the previous level's size.
      pixelWidth=cols*24;
      pixelHeight=rows*24;
      // A new overlay is allocated on every load, including levels 5 and 6 which keep flags, so no
      // overlay value carries over between levels. Its outer index runs over cols and its inner
      // over rows, the reverse of flags; every map here is square, so the two arrays have the same
      // dimensions.
      cellOverlay=new byte[cols][rows];
      fillGrid(cellOverlay,0);
      // This block runs only while loaded is false, and this method never sets loaded. It forces
      // the banner out, starts its timer at -7 and sets confirmed.
      if(!loaded){
         bannerOut=true;
         bannerTimer=-7;
         confirmed=true;
      }
   }
}
