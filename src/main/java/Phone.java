/*
 * Holds the state of a simulated phone screen and has no behaviour of its own: fixed app names
 * with index-matched colour pairs, canned comment strings, a mutable feed of Video entries, and
 * the floats and flags for opening animation, feed swipe dragging, playback time and photos.
 */
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Random;

final class Phone {

	static final class Video {
		String author;
		String caption;
		String music;
		BufferedImage shot;
		int scene;
		boolean liked;
		int likes, comments;
		long seed;
		/**
		 * The seed is computed from the scene number as a long product, so scene 3 gives 231, and
		 * large scene values cannot overflow int arithmetic.
		 */
		Video(String auth, String cap, String mus, int lk, int cm, int scn) {
			author = auth; caption = cap; music = mus;
			likes = lk; comments = cm; scene = scn; seed = scn * 77L;
		}
	}

	/**
	 * APPS and APP_COL both hold 18 entries, so an app's colour pair sits at the same index as its
	 * name.
	 */
	static final String[] APPS = {"ВайбТок","Vaibify","ВайбБанк","Карта","Сумка","Заметки",
			"Погода","Камера","Сообщения","Такси","Доставка","Новости","Фонарик","Галерея","Калькулятор",
			"Змейка","Компас","Звонки"};
	// пары цветов для каждого приложения из APPS
	static final int[][] APP_COL = {{0x111111,0xFF2D75},{0x7B2CFF,0x2A0B55},{0xA855F7,0x5B21B6},
			{0x2BB673,0x0E5B3A},{0xD6111E,0x6E0910},{0xFFD21F,0xC99400},{0x3A8DFF,0x123E8A},
			{0x444444,0x111111},{0x2FBF71,0x137A44},{0xFFC400,0xD18B00},{0xD6111E,0x8A0B14},
			{0xFF5A2A,0x9C2A10},{0x2A2A33,0x0E0E12},{0xFF7AC8,0x9B30FF},{0x5D5D66,0x2A2A30},
			{0x2FBF71,0x0E5B3A},{0xE8E8F0,0x9FA8B8},{0x2FBF71,0x1A8A50}};

	static final String[] COMMENTS = {"шлёпа топ","я из саратова, узнал двор!","где купить такие пряники??",
			"вайб 2021 вернись","фиолетовые окна это эстетика","кот больше чем моя жига","подтёрочка лучший магазин",
			"@шлёпа_official мурр","зима 2021 была лучшей","трек в описании?","мама можно мне такого кота",
			"это на Чапаева?"};

	final ArrayList<Video> feed = new ArrayList<>();
	String app = null;
	float open = 0, appAnim = 0;
	float vt = 0, vtTarget = 0;        // вертикальный свайп ленты
	boolean comments;
	float heartBurst = -1, lastClickT = -10;
	boolean dragging, prevDown, vidPaused;
	float dragY0, dragLastY, dragVt0, dragDist, dragVel, pendingTap = -1;
	float vidT;                        // время на текущем видео
	int vidIdx = -1;                   // индекс видео ленты
	float postCd = 0;
	BufferedImage lastPhoto;
	String photoMsg = "";
	/**
	 * A fixed seed makes the random sequence the same on every run.
	 */
	final Random rnd = new Random(5);
	final float[] bands = new float[24];
	float scroll;

}
