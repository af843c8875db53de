import org.junit.Test;
import javax.microedition.lcdui.Image;
import java.io.*;

public class ExploreTest {
    static void dump(Game g, String name) throws Exception {
        int[] px = new int[320*240];
        g.screen.getRGB(px, 0, 320, 0, 0, 320, 240);
        java.awt.image.BufferedImage bi = new java.awt.image.BufferedImage(320,240,java.awt.image.BufferedImage.TYPE_INT_RGB);
        bi.setRGB(0,0,320,240,px,0,320);
        javax.imageio.ImageIO.write(bi,"png",new File("/tmp/shots/"+name+".png"));
    }
    static void st(Game g, String label) {
        GameCanvas c = g.canvas;
        System.out.println(label+": gameState="+c.gameState+" exit="+c.exitCode+" cursor="+c.currentTab+" action="+c.state+" actionType="+c.actionType+" countdown="+c.countdown+" dialog="+c.dialogType+" checksum="+c.checksum);
    }
    @Test
    public void explore() throws Exception {
        Game g = Game.fresh();
        g.toMenu(); st(g,"menu");
        g.press(Game.FIRE).settle(); st(g,"newgame");
        int last=-99;
        for (int i=0;i<3000 && g.canvas.alertTimer!=4;i++){
            int s=g.canvas.state;
            if (s!=last) { System.out.println("step "+i+" state="+s+" mode="+g.canvas.alertTimer+" blink="+g.canvas.blinkState+" bodyRight="+g.canvas.bodyRight+" hp="+g.canvas.hp+" gold="+g.canvas.ammo2+" bolts="+g.canvas.gaugeValue); last=s; dump(g,"tut"+s);}
            int k = s==40?Game.LEFT: s==42?Game.RIGHT: s==45?Game.DOWN: s==51?121: s==52?114: s==54?118: Game.FIRE;
            g.press(k); g.frames(3);
        }
        st(g,"end"); System.out.println("mode="+g.canvas.alertTimer); g.settle(); g.frames(20); dump(g,"lab");
        for (int i=0;i<30 && g.canvas.screenState!=1;i++) { g.press(Game.FIRE); g.frames(5);} System.out.println("lab screen="+g.canvas.screenState); dump(g,"labmenu");
        g.press(Game.UP); g.frames(5); dump(g,"labmenu3"); System.out.println("tab="+g.canvas.currentTab);
        g.press(Game.FIRE); g.frames(5);
        for (int i=0;i<30 && g.canvas.alertTimer==4;i++) { g.press(Game.FIRE); g.frames(5);} 
        System.out.println("mode="+g.canvas.alertTimer+" node="+g.canvas.actionTarget+" chapter="+g.canvas.chapter);
        GameCanvas c=g.canvas;
        for (int i=0;i<200;i++) { g.frames(1);
          if (i%20==0) { StringBuilder sb=new StringBuilder(); for(int e=0;e<20;e++) if(c.kinds[e]!=-1) sb.append(" e"+e+":k"+c.kinds[e]+"/t"+c.enemyType[e]+"@"+c.enemyX[e]+","+c.ys[e]+" hp"+c.enemyHealth[e]+" a"+c.enemyAction[e]);
            System.out.println("f"+i+" hero@"+c.playerX+","+c.playerY+" st"+c.state2+" hp"+c.hp+" bp"+c.bonusPoints+" scene"+c.bonusScore+" "+sb); dump(g,"battle"+i);} }
    }
}
