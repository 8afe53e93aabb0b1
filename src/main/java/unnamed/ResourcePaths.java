/*
 * Lists bundled resource files as absolute paths from the classpath root, so code holding only an
 * index can name a file.
 */
package unnamed;

public final class ResourcePaths {
   
   /**
    * The order is plain string order, so "/cover10.png" sits between "/cover1.png" and
    * "/cover2.png". Inserting or removing a name shifts the index of every later entry, so any
    * code that holds positions must change with it. The array is final but its slots can still be
    * reassigned.
    */
   public static final String[] resourcePaths = {
       "/a.bin",              "/bi.bin",           "/c.bin", 
       "/CircleLD.png",       "/CircleLU.png",     "/CircleRD.png",   "/CircleRU.png",
       "/Clay1.png",          "/Clay2.png",        "/Clay3.png",      "/Clay4.png",  
       "/CollectionWord.png", "/cover.png",        "/cover0.png",     "/cover1.png", 
       "/cover10.png",        "/cover11.png",      "/cover2.png",     "/cover3.png",
       "/cover4.png",         "/cover5.png",       "/cover6.png",     "/cover7.png", 
       "/cover8.png",         "/cover9.png",       "/cp.png",         "/cp1.png",
       "/DuckB.png",          "/DuckL.png",        "/GameBackGround1.png","/GameSysWord.png",
       "/GameTitle.png",      "/gxgg.png",         "/LevelBackGround.png", "/LevelMore.png",
       "/LevelSelectDown.png","/LevelSelectIcon.png","/level_arrow.png",   "/lighting2.png",
       "/LoadingWord.png",    "/loseWord.png",     "/Map_Over.png",   "/MenuBackGround.png", 
       "/MenuOption.png",     "/MenuWord.png",     "/null.png",       "/Number1.png", 
       "/Number2.png",        "/Number3.png",      "/Number4.png",    "/Number5.png", 
       "/p0.bin",             "/parkle_water.png", "/PasueWord.png",  "/Return.png", 
       "/Return1.png",        "/rukou.png",        "/s.bin",          "/sd.bin",     
       "/SetBackGround.png",  "/SoundWord.png",    "/stone1.png",     "/stone2.png",
       "/stone3.png",         "/stone4.png",       "/SystemWord.png", "/tile_1.png", 
       "/tile_2.png",         "/title.png",        "/ui_0.png",       "/UI_01.png", 
       "/UI_02.png",          "/UI_03.png",        "/UI_04.png",      "/UI_05.png", 
       "/UI_08.png",          "/ui_arrow.png",     "/UI_live.png",    "/ui_num2.png", 
       "/UI_XG_01.png",       "/ui_yesno_01.png",  "/water.png",      "/WinBackGround.png",
       "/WinWord.png",        "/zjzl.png"};
}
