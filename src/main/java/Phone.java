/*
 * Draws a simulated phone screen with its apps and holds their state: fixed app names
 * with index-matched colour pairs, canned comment strings, a mutable feed of Video entries, and
 * the floats and flags for opening animation, feed swipe dragging, playback time and photos.
 */
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Random;
import java.util.Collections;
import java.util.HashSet;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.time.LocalTime;
import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Polygon;
import java.awt.geom.Arc2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.AffineTransform;
import java.util.Map;
import java.util.function.BiFunction;
import org.joml.Vector3f;
import java.awt.RadialGradientPaint;
import java.awt.geom.Point2D;
import java.util.HashMap;
import javax.imageio.ImageIO;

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

    Phone() {
        // Hand-written entries never override their seed, so they keep the constructor default of
        // scene * 77.
        feed.add(new Video("шлёпа_official", "вайбую под новый трек #шлёпа #вайб2021",
                "vaibik — Фиолетовые окна", 128400, 2310, 0));
        feed.add(new Video("saratov.night", "Саратов зимой 2021 #саратов #снег",
                "vaibik — Декабрь 2021", 54200, 812, 1));
        feed.add(new Video("пряник_ревью", "обзор тульского пряника из Подтёрочки. 10/10",
                "Мёд & Корица — Тульский пряник", 23900, 455, 2));
        feed.add(new Video("жига_live", "когда завёл жигу с первого раза в −25",
                "ДК Саратов — Подтёрочка 24/7", 88100, 3104, 3));
        feed.add(new Video("эстетика.окон", "фиолетовые окна — это не подсветка, это состояние",
                "vaibik — Q-сторона", 41000, 640, 4));
        feed.add(new Video("мемы_волги", "когда в подтёрочке скидка на пряники",
                "Шлёпа & friends — Шлёпа на снегу", 210500, 5120, 5));
        feed.add(new Video("volga_vibes", "мост через Волгу ночью",
                "vaibik — Двор на Чапаева", 33300, 290, 6));
        feed.add(new Video("vaibik", "новый трек уже в Vaibify — жми Q",
                "vaibik — Фиолетовые окна", 77700, 1500, 7));

        // Each row holds author, caption, music label and scene index; the scene index is stored
        // as text and parsed below. Likes and comments for these rows come from the random
        // generator.
        String[][] seedVideos = {
            {"шлёпа_спит", "шлёпа уснул на батарее, тсс", "Мёд & Корица — Тульский пряник", "13"},
            {"каток_саратов", "каток в парке открыт! кто со мной?", "ДК Саратов — Подтёрочка 24/7", "10"},
            {"ёлка_на_площади", "зажгли ёлку на площади #новыйгод2022", "vaibik — Декабрь 2021", "11"},
            {"шаурма_asmr", "ASMR: шаурма у ларька в −15", "Шлёпа & friends — Шлёпа на снегу", "12"},
            {"подтёрочка_haul", "закупился в Подтёрочке на 1500 ₽ — что внутри?", "ДК Саратов — Подтёрочка 24/7", "14"},
            {"сияние", "над Саратовом фиолетовое сияние, это реально", "vaibik — Q-сторона", "16"},
            {"шлёпа_official", "шлёпа vs снежинка", "vaibik — Фиолетовые окна", "0"},
            {"окно_напротив", "снег за окном, чай, плед. вайб", "vaibik — Двор на Чапаева", "9"},
            {"танцы_во_дворе", "танцуем у подъезда пока бабушки не видят", "ДК Саратов — Подтёрочка 24/7", "15"},
            {"saratov.night", "панельки ночью — лучшая архитектура", "vaibik — Декабрь 2021", "1"},
            {"пряник_ревью", "сувенирный пряник за 349 ₽. стоит ли?", "Мёд & Корица — Тульский пряник", "2"},
            {"мемы_волги", "когда мама сказала купить хлеб, а ты пришёл с пряниками", "Шлёпа & friends — Шлёпа на снегу", "5"},
            {"жига_live", "прогрел жигу 40 минут. поехали на 3 метра", "vaibik — Двор на Чапаева", "3"},
            {"эстетика.окон", "считаю фиолетовые окна в доме напротив: 37", "vaibik — Q-сторона", "4"},
            {"шлёпа_спит", "шлёпа второй час не моргает", "vaibik — Фиолетовые окна", "13"},
            {"каток_саратов", "упал 14 раз, но было весело", "Шлёпа & friends — Шлёпа на снегу", "10"},
            {"vaibik", "бит из Vaibify на повторе всю ночь", "vaibik — Q-сторона", "7"},
            {"volga_vibes", "Волга замёрзла. мост светится", "vaibik — Декабрь 2021", "6"},
            {"ёлка_на_площади", "под ёлкой нашёл вайб-кристалл", "vaibik — Фиолетовые окна", "11"},
            {"шаурма_asmr", "рейтинг шаурмы района: 9/10", "ДК Саратов — Подтёрочка 24/7", "12"},
            {"сияние", "загадал желание под сиянием", "vaibik — Q-сторона", "16"},
            {"танцы_во_дворе", "новый тренд: танец Шлёпы", "vaibik — Фиолетовые окна", "15"},
            {"окно_напротив", "в Саратове опять −20, сижу дома", "Мёд & Корица — Тульский пряник", "9"},
            {"подтёрочка_haul", "мандарины по 159 — грабёж или норм?", "ДК Саратов — Подтёрочка 24/7", "14"},
            {"мемы_волги", "когда в подтёрочке скидка на пряники (часть 2)", "Шлёпа & friends — Шлёпа на снегу", "5"},
            {"шлёпа_official", "шлёпа нашёл фиолетовый свет", "vaibik — Фиолетовые окна", "0"}
        };
        // Every later random value depends on how many draws came before it. Adding, removing or
        // reordering any rng call changes the whole feed after that point.
        Random rng = new Random(77);
        for (String[] seed : seedVideos) {
            // Likes fall in 2000..301999 and comments in 50..6049.
            Video video = new Video(seed[0], seed[1], seed[2], 2000 + rng.nextInt(300000),
                    50 + rng.nextInt(6000), Integer.parseInt(seed[3]));
            // Replaces the scene * 77 default, so rows sharing a scene, such as the two rows with
            // scene 13, still get different seeds.
            video.seed = rng.nextLong();
            feed.add(video);
        }
        String[] authors = {"шлёпа_official", "saratov.night", "пряник_ревью", "жига_live", "эстетика.окон",
            "мемы_волги", "volga_vibes", "vaibik", "каток_саратов", "шаурма_asmr", "подтёрочка_haul",
            "сияние", "окно_напротив", "танцы_во_дворе", "плюшик_добрый", "бабушка_у_подъезда", "лифт_кмз",
            "панелька.core", "ёлка_на_площади", "школа13", "набережная_тв", "энгельс_вид", "коты_саратова",
            "dvor.aesthetic", "снеговик_pro", "зима_2021", "мандарин_мэн", "чапаев14", "кв17",
            "граффити_подъезда", "домофон_пранк", "гаражный_вайб", "рынок_live", "храм_ночью",
            "фонарь_фиолет", "ВайбТок_тренды"};
        String[] phrases = {"%s в %s — это вайб", "POV: ты зашёл в %s в 2021",
            "рейтинг %s района: %d/10", "%s ночью выглядит нереально",
            "когда купил %s и счастлив", "проверка: %s при −%d°C",
            "день %d из жизни в %s", "мой %s лучше твоего",
            "%s — эстетика зимы", "часть %d: %s",
            "никто: ... я в %s в 3 ночи", "%s, но это фонк",
            "топ-%d причин любить %s", "ASMR: %s",
            "%s за %d ₽ — стоит ли?", "лайфхак: как пережить зиму в %s",
            "мама сказала «иди погуляй», я в %s", "%s показывает фиолетовые окна",
            "%d лайков — и я снова иду в %s", "обзор: %s"};
        String[] nouns = {"Шлёпа", "Плюшик", "лифт", "подъезд", "Подтёрочка", "каток", "тульский пряник",
            "шаурма", "ёлка на площади", "мост через Волгу", "панелька", "двор на Чапаева", "храм", "рынок",
            "школа №13", "снеговик", "карусель", "горка", "гаражи", "фиолетовые окна", "мандарины", "Вайб-кола",
            "квартира 17"};
        // Generated videos draw their scene only from these indices; 8 is not among them.
        int[] scenes = {0, 1, 2, 3, 4, 5, 6, 7, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
        // Holds the captions already in the feed, so a generated caption can never repeat one of
        // them. Duplicates among the table rows themselves are not checked.
        HashSet<String> used = new HashSet<>();
        for (Video video : feed) {
            used.add(video.caption);
        }
        int attempts = 0;
        // Generate unique random captions until the feed holds 1000 videos or the attempts run out
        while (feed.size() < 1000 && attempts++ < 200000) {
            String phrase = phrases[rng.nextInt(phrases.length)];
            String noun1 = nouns[rng.nextInt(nouns.length)];
            String noun2 = nouns[rng.nextInt(nouns.length)];
            int number = 2 + rng.nextInt(40);
            String caption;
            // A phrase with two %s takes both nouns, e.g. "%s в %s — это вайб" gives "каток в
            // рынок — это вайб". No phrase mixes two %s with a %d.
            if (phrase.contains("%s") && phrase.indexOf("%s") != phrase.lastIndexOf("%s")) {
                caption = String.format(phrase, noun1, noun2);
            } else if (phrase.contains("%d") && phrase.indexOf("%d") < phrase.indexOf("%s")) {
                caption = String.format(phrase, number, noun1);
            } else if (phrase.contains("%d")) {
                // Here %s precedes %d, as in "рейтинг %s района: %d/10".
                caption = String.format(phrase, noun1, number);
            } else {
                caption = String.format(phrase, noun1);
            }
            // Spaces and "№" are stripped from the hashtag, so "школа №13" becomes "#школа13". The
            // nextBoolean draw happens even when the caption is later rejected.
            String fullCaption = caption + " #" + noun1.replace(" ", "").replace("№", "") + (rng.nextBoolean() ? " #саратов" : " #вайб2021");
            // HashSet.add returns false for a duplicate. The loop then skips without drawing
            // track, likes or author.
            if (!used.add(fullCaption)) {
                continue;
            }
            Synth.Track track = Synth.TRACKS[rng.nextInt(Synth.TRACKS.length)];
            // The exponent runs from 2 to 5.6, so likes range from 100 to about 398107. A
            // nextFloat of 0.5 gives 10^3.8, which truncates to 6309.
            int likes = (int) Math.pow(10, 2.0f + rng.nextFloat() * 3.6f);
            // Comments are likes divided by 8..37, so 6309 likes yields between 170 and 788
            // comments.
            Video video = new Video(authors[rng.nextInt(authors.length)], fullCaption, track.artist + " — " + track.title,
                    likes, likes / (8 + rng.nextInt(30)), scenes[rng.nextInt(scenes.length)]);
            video.seed = rng.nextLong();
            feed.add(video);
        }
        // Shuffles the sublist view in place, which leaves index 0 untouched. Because the seeded
        // rng drives the shuffle, the order is also reproducible.
        Collections.shuffle(feed.subList(1, feed.size()), rng);
    }

    int deliveryItem;         // id товара, который попадёт в сумку по истечении deliveryT
    float deliveryT;

    void draw(Graphics2D g, Ui u, float dt) {
        float S = u.S;
        // For example, at open 0.5 ease gives 0.875, so the phone is still 0.125 * 0.6 * H below
        // y0.
        open = Math.min(1, open + dt * 5f);
        float w = 410 * S, h = 840 * S;
        float x = u.W - w - 90 * S, y0 = u.H / 2f - h / 2f;
        float y = y0 + (1 - ease(open)) * u.H * 0.6f;
        postCd -= dt;
        // deliveryT only drops while it is positive, so the delivery fires on the one frame it
        // crosses zero and not again until it is set positive.
        if (deliveryT > 0) {
            deliveryT -= dt;
            if (deliveryT <= 0) {
                // merge stores 1 for an item not yet in the bag and otherwise adds 1 to its count.
                u.g.shop.bag.merge(deliveryItem, 1, Integer::sum);
                u.toast("Курьер «Подтёрочки» у двери!", "Заказ в Сумке: " + Shop.byId(deliveryItem).name);
                u.g.synth.ding();
            }
        }
        // Shadow: the same rounded shape shifted down and to the right, drawn before the body.
        g.setColor(new Color(0, 0, 0, 120));
        g.fill(new RoundRectangle2D.Float(x + 10 * S, y + 16 * S, w, h, 64 * S, 64 * S));
        g.setPaint(new GradientPaint(x, y, new Color(0x3A3340), x + w, y + h, new Color(0x141118)));
        g.fill(new RoundRectangle2D.Float(x, y, w, h, 64 * S, 64 * S));
        g.setColor(new Color(255, 255, 255, 40));
        g.setStroke(new BasicStroke(2 * S));
        g.draw(new RoundRectangle2D.Float(x + 1, y + 1, w - 2, h - 2, 64 * S, 64 * S));
        g.setStroke(new BasicStroke(1));
        // экран
        float sx = x + 14 * S, sy = y + 14 * S, sw = w - 28 * S, sh = h - 28 * S;
        RoundRectangle2D.Float screen = new RoundRectangle2D.Float(sx, sy, sw, sh, 52 * S, 52 * S);
        // The previous clip is saved and then intersected with the screen, so app content cannot
        // spill past the rounded corners. It is restored before the notch, which must overlap the
        // screen edge.
        Shape clip = g.getClip();
        g.clip(screen);
        g.setColor(Color.BLACK);
        g.fill(screen);
        if (app == null) home(g, u, sx, sy, sw, sh);
        else switch (app) {
            case "ВайбТок" -> vaibtok(g, u, sx, sy, sw, sh, dt);
            case "Vaibify" -> vaibify(g, u, sx, sy, sw, sh);
            case "ВайбБанк" -> bank(g, u, sx, sy, sw, sh);
            case "Карта" -> map(g, u, sx, sy, sw, sh);
            case "Сумка" -> bag(g, u, sx, sy, sw, sh);
            case "Заметки" -> notes(g, u, sx, sy, sw, sh);
            case "Погода" -> weather(g, u, sx, sy, sw, sh);
            case "Камера" -> camera(g, u, sx, sy, sw, sh);
            case "Сообщения" -> messages(g, u, sx, sy, sw, sh, dt);
            case "Такси" -> taxi(g, u, sx, sy, sw, sh);
            case "Доставка" -> delivery(g, u, sx, sy, sw, sh);
            case "Новости" -> news(g, u, sx, sy, sw, sh);
            case "Фонарик" -> torch(g, u, sx, sy, sw, sh);
            case "Галерея" -> gallery(g, u, sx, sy, sw, sh);
            case "Калькулятор" -> calcApp(g, u, sx, sy, sw, sh);
            case "Змейка" -> snake(g, u, sx, sy, sw, sh, dt);
            case "Компас" -> compass(g, u, sx, sy, sw, sh);
            case "Звонки" -> calls(g, u, sx, sy, sw, sh, dt);
        }
        // статус-бар поверх
        statusBar(g, u, sx, sy, sw, app != null && app.equals("ВайбТок"));
        // home-индикатор
        g.setColor(new Color(255, 255, 255, 200));
        g.fill(new RoundRectangle2D.Float(sx + sw / 2 - 60 * S, sy + sh - 16 * S, 120 * S, 5 * S, 5 * S, 5 * S));
        // The tap zone (180 by 34, centred at the bottom) is checked after the app has drawn. A
        // hit returns to the launcher and clears u.clicked, as home does after an icon tap.
        if (app != null && u.hit(sx + sw / 2 - 90 * S, sy + sh - 34 * S, 180 * S, 34 * S)) {
            app = null;
            u.clicked = false;
            u.g.synth.click();
        }
        g.setClip(clip);
        // чёлка
        g.setColor(Color.BLACK);
        g.fill(new RoundRectangle2D.Float(x + w / 2 - 58 * S, y + 26 * S, 116 * S, 32 * S, 32 * S, 32 * S));
        // эквалайзер плеера
        if (u.g.synth.playing) {
            // Only bands 0, 4, 8 and 12 are used. A band value of 0.5 gives a bar (3 + 7) * S
            // tall.
            u.g.synth.bands(bands);
            for (int i = 0; i < 4; i++) {
                float b = (3 + bands[i * 4] * 14) * S;
                g.setColor(Ui.PURPLE);
                g.fill(new RoundRectangle2D.Float(x + w / 2 + 24 * S + i * 6 * S, y + 42 * S - b / 2, 3.5f * S, b, 3 * S, 3 * S));
            }
        }
        u.textC(g, "M — убрать телефон", x + w / 2, y + h + 30 * S, 14, 0, new Color(230, 220, 255, 170));
    }

    /** ease-out кубика — плавное появление. */
    static float ease(float t) {
        // ease(0) = 0, ease(1) = 1 and ease(0.5) = 0.875: fast at the start and slowing to a stop.
        return 1 - (float) Math.pow(1 - t, 3);
    }

    private void statusBar(Graphics2D g, Ui u, float sx, float sy, float sw, boolean dark) {
        float S = u.S;
        LocalTime t = LocalTime.now();
        Color c = Color.WHITE;
        u.text(g, String.format("%02d:%02d", t.getHour(), t.getMinute()), sx + 34 * S, sy + 34 * S, 15, 1, c);
        u.textR(g, "4G", sx + sw - 70 * S, sy + 34 * S, 13, 1, c);
        g.setColor(c);
        // Battery outline; the fill inside is a fixed 20 of the 30 width.
        g.draw(new RoundRectangle2D.Float(sx + sw - 62 * S, sy + 22 * S, 30 * S, 14 * S, 5 * S, 5 * S));
        g.fill(new RoundRectangle2D.Float(sx + sw - 60 * S, sy + 24 * S, 20 * S, 10 * S, 3 * S, 3 * S));
    }

    private void home(Graphics2D g, Ui u, float sx, float sy, float sw, float sh) {
        float S = u.S;
        // обои — фиолетовый градиент + падающие звёзды
        g.setPaint(new GradientPaint(sx, sy, new Color(0x3B1170), sx, sy + sh, new Color(0x0B0420)));
        g.fill(new Rectangle2D.Float(sx, sy, sw, sh));
        // The fixed seed replays the same random sequence each frame, so the 60 stars keep their
        // places and only drift with time. Changing the number or order of the r calls moves every
        // star.
        Random r = new Random(3);
        for (int i = 0; i < 60; i++) {
            float stx = r.nextFloat() * sw, sty = r.nextFloat() * sh + u.g.time * (20 + r.nextFloat() * 30) * S;
            // Each star falls at its own speed of 20 to 50 times S per unit of time and wraps back
            // to the top by modulo sh.
            sty %= sh;
            float sz = (1 + r.nextFloat() * 2.5f) * S;
            g.setColor(new Color(255, 255, 255, 60 + r.nextInt(120)));
            g.fill(new Ellipse2D.Float(sx + stx, sy + sty, sz, sz));
        }
        // часы
        LocalTime t = LocalTime.now();
        g.setFont(u.font(84 * S, 1, "Segoe UI Light"));
        g.setColor(Color.WHITE);
        String ts = String.format("%02d:%02d", t.getHour(), t.getMinute());
        g.drawString(ts, sx + sw / 2 - g.getFontMetrics().stringWidth(ts) / 2f, sy + 160 * S);
        u.textC(g, "суббота, 18 декабря 2021", sx + sw / 2, sy + 192 * S, 16, 0, new Color(230, 220, 255));
        // сетка иконок
        float iz = 62 * S, gap = (sw - 4 * iz) / 5f;
        for (int i = 0; i < APPS.length; i++) {
            // Index i maps to column i % 4 and row i / 4. The tapped APPS[i] becomes app, so it
            // must match a case in draw.
            float ix = sx + gap + (i % 4) * (iz + gap);
            float iy = sy + 222 * S + (i / 4) * (iz + 38 * S);
            appIcon(g, u, i, ix, iy, iz);
            u.textC(g, APPS[i], ix + iz / 2, iy + iz + 20 * S, 12.5f, 0, Color.WHITE);
            if (u.hit(ix, iy, iz, iz)) {
                app = APPS[i];
                u.clicked = false;
                u.g.synth.click();
                // Resets per-app view state so the newly opened app starts at the top with
                // comments closed.
                scroll = 0;
                comments = false;
            }
        }
        // виджет-плеер
        float py = sy + sh - 104 * S;
        g.setColor(new Color(255, 255, 255, 30));
        g.fill(new RoundRectangle2D.Float(sx + 22 * S, py, sw - 44 * S, 86 * S, 26 * S, 26 * S));
        u.cover(g, u.g.synth.cur, sx + 34 * S, py + 12 * S, 62 * S);
        u.textFit(g, u.g.synth.track().title, sx + 108 * S, py + 40 * S, 15, 1, Color.WHITE, sw - 200 * S);
        u.text(g, u.g.synth.playing ? "сейчас играет" : "на паузе", sx + 108 * S, py + 62 * S, 12, 0, new Color(220, 210, 240));
        // A tap anywhere on the widget toggles playback, not only on the cover.
        if (u.hit(sx + 22 * S, py, sw - 44 * S, 86 * S)) {
            u.g.synth.toggle();
            u.clicked = false;
        }
    }

/*
 * Draws a phone screen's home icons, coloured app headers and a vertical, swipeable short-video
 * feed, all in Java2D with sizes multiplied by the ui's S. The feed keeps its own state in fields:
 * vt is the fractional position shown, vtTarget the whole page it eases toward, and the drag, tap
 * and pause fields carry a gesture across frames. vaibtok must be called once per frame with that
 * frame's dt, because it reads mouse edges through prevDown, advances the easing, the playback
 * clock and the heart animation, and then paints the visible pages, the top tabs, the tab bar and,
 * when comments is set, the comment sheet.
 */

    // ============================================================
    // APP ICONS
    // ============================================================

    private void appIcon(Graphics2D g, Ui ui, int i, float x, float y, float s) {
        float S = ui.S;
        // Diagonal gradient between the two colours of APP_COL row i, filled as a rounded square
        // whose corner arc is 0.45 of the side; every glyph below is sized in fractions of s so
        // the icon scales with it.
        g.setPaint(new GradientPaint(x, y, new Color(APP_COL[i][0]), x + s, y + s,
                new Color(APP_COL[i][1])));
        g.fill(new RoundRectangle2D.Float(x, y, s, s, s * 0.45f, s * 0.45f));
        float cx = x + s / 2, cy = y + s / 2;
        g.setStroke(new BasicStroke(s * 0.07f, BasicStroke.CAP_ROUND,
                BasicStroke.JOIN_ROUND));
        switch (i) {
            case 0 -> {
                // Three passes offset by -0.03s, 0 and +0.03s in cyan, red and white; white is
                // drawn last so it lies on top of the two coloured shadows.
                for (int k = 0; k < 3; k++) {
                    g.setColor(k == 0 ? new Color(0x25F4EE) : k == 1
                            ? new Color(0xFE2C55) : Color.WHITE);
                    float off = (k - 1) * s * 0.03f;
                    g.setStroke(new BasicStroke(s * 0.09f, BasicStroke.CAP_ROUND,
                            BasicStroke.JOIN_ROUND));
                    g.draw(new Line2D.Float(cx + off, cy - s * 0.25f + off,
                            cx + off, cy + s * 0.12f + off));
                    g.draw(new Ellipse2D.Float(cx - s * 0.2f + off,
                            cy + s * 0.04f + off, s * 0.2f, s * 0.18f));
                    g.draw(new QuadCurve2D.Float(cx + off, cy - s * 0.25f + off,
                            cx + s * 0.06f + off, cy - s * 0.1f + off,
                            cx + s * 0.2f + off, cy - s * 0.12f + off));
                }
            }
            case 1 -> ui.textC(g, "Q", cx, cy + s * 0.17f, s * 0.48f / S, 1, Color.WHITE);
            case 2 -> {
                g.setColor(Color.WHITE);
                g.draw(new RoundRectangle2D.Float(x + s * 0.2f, y + s * 0.3f,
                        s * 0.6f, s * 0.4f, s * 0.1f, s * 0.1f));
                g.fill(new Rectangle2D.Float(x + s * 0.2f, y + s * 0.4f, s * 0.6f, s * 0.07f));
            }
            case 3 -> {
                g.setColor(Color.WHITE);
                // Two cubic curves run from the bottom point up to the top and back down the other
                // side, giving a closed pointed shape that is then filled.
                Path2D leaf = new Path2D.Float();
                leaf.moveTo(cx, cy + s * 0.28f);
                leaf.curveTo(cx - s * 0.3f, cy - s * 0.05f, cx - s * 0.2f, cy - s * 0.3f, cx, cy - s * 0.3f);
                leaf.curveTo(cx + s * 0.2f, cy - s * 0.3f, cx + s * 0.3f, cy - s * 0.05f, cx, cy + s * 0.28f);
                g.fill(leaf);
                // A dot in the background colour is painted over the shape so it reads as a hole.
                g.setColor(new Color(APP_COL[3][0]));
                g.fill(new Ellipse2D.Float(cx - s * 0.08f, cy - s * 0.17f, s * 0.16f, s * 0.16f));
            }
            case 4 -> {
                g.setColor(Color.WHITE);
                g.draw(new RoundRectangle2D.Float(x + s * 0.25f, y + s * 0.35f,
                        s * 0.5f, s * 0.4f, s * 0.08f, s * 0.08f));
                g.draw(new Arc2D.Float(x + s * 0.36f, y + s * 0.2f,
                        s * 0.28f, s * 0.3f, 0, 180, Arc2D.OPEN));
            }
            case 5 -> {
                g.setColor(new Color(60, 40, 0));
                for (int k = 0; k < 3; k++)
                    g.draw(new Line2D.Float(x + s * 0.28f, y + s * (0.35f + k * 0.15f),
                            x + s * 0.72f, y + s * (0.35f + k * 0.15f)));
            }
            case 6 -> {
                g.setColor(Color.WHITE);
                g.fill(new Ellipse2D.Float(cx - s * 0.25f, cy - s * 0.08f, s * 0.3f, s * 0.24f));
                g.fill(new Ellipse2D.Float(cx - s * 0.08f, cy - s * 0.2f, s * 0.32f, s * 0.32f));
                g.fill(new RoundRectangle2D.Float(cx - s * 0.25f, cy + s * 0.02f,
                        s * 0.5f, s * 0.14f, s * 0.14f, s * 0.14f));
            }
            case 7 -> { // camera
                g.setColor(Color.WHITE);
                g.draw(new RoundRectangle2D.Float(x + s * 0.2f, y + s * 0.3f,
                        s * 0.6f, s * 0.44f, s * 0.1f, s * 0.1f));
                g.draw(new Ellipse2D.Float(cx - s * 0.12f, cy - s * 0.1f, s * 0.24f, s * 0.24f));
            }
            case 8 -> {
                g.setColor(Color.WHITE);
                g.fill(new RoundRectangle2D.Float(cx - s * 0.3f, cy - s * 0.22f,
                        s * 0.6f, s * 0.42f, s * 0.2f, s * 0.2f));
                g.fill(new Polygon(new int[]{(int) (cx - s * 0.15f), (int) (cx - s * 0.25f), (int) cx},
                        new int[]{(int) (cy + s * 0.15f), (int) (cy + s * 0.32f), (int) (cy + s * 0.18f)}, 3));
            }
            case 9 -> {
                g.setColor(new Color(0x222222));
                g.fill(new RoundRectangle2D.Float(cx - s * 0.3f, cy - s * 0.08f, s * 0.6f, s * 0.22f, s * 0.08f, s * 0.08f));
                g.fill(new RoundRectangle2D.Float(cx - s * 0.18f, cy - s * 0.22f, s * 0.36f, s * 0.18f, s * 0.08f, s * 0.08f));
                g.setColor(Color.WHITE);
                g.fill(new Ellipse2D.Float(cx - s * 0.24f, cy + s * 0.08f, s * 0.12f, s * 0.12f));
                g.fill(new Ellipse2D.Float(cx + s * 0.12f, cy + s * 0.08f, s * 0.12f, s * 0.12f));
            }
            case 10 -> {
                g.setColor(Color.WHITE);
                g.fill(new RoundRectangle2D.Float(cx - s * 0.25f, cy - s * 0.15f,
                        s * 0.5f, s * 0.38f, s * 0.06f, s * 0.06f));
                g.setColor(new Color(0xFFD21F));
                g.fill(new Rectangle2D.Float(cx - s * 0.25f, cy - s * 0.15f, s * 0.5f, s * 0.08f));
            }
            case 11 -> {
                g.setColor(Color.WHITE);
                for (int k = 0; k < 3; k++)
                    g.fill(new RoundRectangle2D.Float(cx - s * 0.28f,
                            cy - s * 0.22f + k * s * 0.18f, s * (k == 0 ? 0.56f : 0.4f), s * 0.1f,
                            s * 0.05f, s * 0.05f));
            }
            case 12 -> {
                g.setColor(new Color(0xFFF2B0));
                g.fill(new Polygon(new int[]{(int) (cx - s * 0.12f), (int) (cx + s * 0.12f),
                        (int) (cx + s * 0.26f), (int) (cx - s * 0.26f)},
                        new int[]{(int) (cy + s * 0.25f), (int) (cy + s * 0.25f),
                                (int) (cy - s * 0.2f), (int) (cy - s * 0.2f)}, 4));
                g.setColor(Color.WHITE);
                g.fill(new RoundRectangle2D.Float(cx - s * 0.12f, cy + s * 0.05f,
                        s * 0.24f, s * 0.24f, s * 0.05f, s * 0.05f));
            }
            case 13 -> {
                g.setColor(Color.WHITE);
                g.fill(new RoundRectangle2D.Float(cx - s * 0.28f, cy - s * 0.22f,
                        s * 0.56f, s * 0.44f, s * 0.08f, s * 0.08f));
                g.setColor(new Color(0x9B30FF));
                g.fill(new Polygon(new int[]{(int) (cx - s * 0.22f), (int) (cx - s * 0.04f),
                        (int) (cx + s * 0.22f)},
                        new int[]{(int) (cy + s * 0.16f), (int) (cy - s * 0.06f),
                                (int) (cy + s * 0.16f)}, 3));
            }
            case 14 -> {
                g.setColor(Color.WHITE);
                g.setFont(new Font("Segoe UI", Font.BOLD, (int) (s * 0.4f)));
                g.drawString("±=", cx - s * 0.25f, cy + s * 0.14f);
            }
            case 15 -> {
                g.setColor(Color.WHITE);
                // Four small blocks in a row; the fourth is raised by 0.13s.
                for (int k = 0; k < 4; k++)
                    g.fill(new RoundRectangle2D.Float(cx - s * 0.28f + k * s * 0.13f,
                            cy + (k == 3 ? -s * 0.13f : 0f), s * 0.12f, s * 0.12f, s * 0.04f, s * 0.04f));
                g.setColor(new Color(0xFF5A5A));
                g.fill(new Ellipse2D.Float(cx + s * 0.18f, cy - s * 0.28f, s * 0.1f, s * 0.1f));
            }
            case 16 -> { // compass
                g.setColor(new Color(0x333344));
                g.draw(new Ellipse2D.Float(cx - s * 0.28f, cy - s * 0.28f, s * 0.56f, s * 0.56f));
                g.setColor(new Color(0xD6111E));
                g.fill(new Polygon(new int[]{(int) (cx - s * 0.06f), (int) (cx + s * 0.06f), (int) cx},
                        new int[]{(int) cy, (int) cy, (int) (cy - s * 0.24f)}, 3));
            }
            case 17 -> {
                g.setColor(Color.WHITE);
                g.fill(new RoundRectangle2D.Float(cx - s * 0.22f, cy - s * 0.24f, s * 0.14f, s * 0.2f, s * 0.06f, s * 0.06f));
                g.fill(new RoundRectangle2D.Float(cx + s * 0.08f, cy + s * 0.06f, s * 0.2f, s * 0.14f, s * 0.06f, s * 0.06f));
                g.draw(new QuadCurve2D.Float(cx - s * 0.16f, cy - s * 0.06f,
                        cx - s * 0.12f, cy + s * 0.12f, cx + s * 0.1f, cy + s * 0.12f));
            }
            // Unknown indices get only the gradient background.
            default -> { }
        }
        // Resets the stroke so the thick glyph stroke does not leak into whatever the caller draws
        // next.
        g.setStroke(new BasicStroke(1));
    }

    private void header(Graphics2D g, Ui ui, float x, float y, float w, String title, Color bg) {
        float S = ui.S;
        // Band is 110·S tall with the title baseline 92·S down and 26·S in from the left edge.
        g.setColor(bg); g.fill(new Rectangle2D.Float(x, y, w, 110 * S));
        ui.text(g, title, x + 26 * S, y + 92 * S, 26, 1, Color.WHITE);
    }

    // ============================================================
    // VERTICAL VIDEO FEED
    // ============================================================

    void scrollFeed(int steps) {
        // Clamps to the first and last page; with 5 videos, vtTarget 3 and steps 4, min(4, 7)
        // gives 4. On an empty feed n-1 is -1 and the max with 0 still yields 0. Scrolling also
        // closes the comment sheet.
        vtTarget = Math.max(0, Math.min(feed.size() - 1, vtTarget + steps));
        comments = false;
    }

    private void vaibtok(Graphics2D g, Ui ui, float x, float y, float w, float h, float dt) {
        float S = ui.S;
        float tabH = 64 * S;
        float vh = h - tabH;
        int n = feed.size();
        // Drags may only start inside this box, which leaves out the top 90·S, a strip 80·S wide
        // on the right and the bottom of the video area.
        boolean hover = ui.hover(x, y + 90 * S, w - 80 * S, vh - 230 * S);
        if (!comments) {
            // --- touch physics: track finger, inertial snap, tap vs drag ---
            if (ui.mDown && !prevDown && hover) {
                dragging = true; dragY0 = ui.my; dragLastY = ui.my;
                // The drag is measured from the whole page nearest vt, so letting go always snaps
                // relative to a page, not to a half-scrolled spot.
                dragVt0 = Math.round(vt); dragDist = 0; dragVel = 0;
            }
            if (dragging && ui.mDown) {
                float dy = ui.my - dragY0;
                // One full page per vh pixels of finger travel, allowed to overshoot a quarter
                // page past either end. With vh 800, dragVt0 2 and the finger moved up 200 px, dy
                // is -200 and vt becomes 2.25.
                vt = Math.max(-0.25f, Math.min(n - 0.75f, dragVt0 - dy / vh));
                float v = (ui.my - dragLastY) / Math.max(dt, 0.001f);
                // Velocity is smoothed with a 0.6/0.4 running average; the max with 0.001 guards
                // against a zero dt.
                dragVel = dragVel * 0.6f + v * 0.4f;
                dragLastY = ui.my;
                // Largest distance ever reached, so a drag that returns to its start is still not
                // taken as a tap.
                dragDist = Math.max(dragDist, Math.abs(dy));
                vtTarget = vt;
            }
            if (dragging && !ui.mDown) {
                dragging = false;
                // Travel under 8·S counts as a tap.
                if (dragDist < 8 * S) {
                    // Tap: double-tap = like; single = pause (delayed to not fire on like)
                    Video tv = feed.get(Math.round(dragVt0));
                    // A second tap within 0.3 s likes the video, raising likes only on the first
                    // like, starts the heart and cancels the pending pause toggle.
                    if (ui.g.time - lastClickT < 0.3f) {
                        if (!tv.liked) { tv.liked = true; tv.likes++; }
                        heartBurst = 0; ui.g.synth.pop(); pendingTap = -1;
                    } else pendingTap = ui.g.time;
                    lastClickT = ui.g.time;
                    vtTarget = dragVt0;
                } else {
                    float move = vt - dragVt0, target = dragVt0;
                    // A fast upward flick (velocity below -700·S) or a drag past 0.2 page goes
                    // forward; in the example above, move 0.25 picks page 3. Anything less springs
                    // back to dragVt0.
                    if (dragVel < -700 * S || move > 0.2f) target = dragVt0 + 1;
                    else if (dragVel > 700 * S || move < -0.2f) target = dragVt0 - 1;
                    vtTarget = Math.max(0, Math.min(n - 1, target));
                    // The click sound plays only when the snap actually changes page.
                    if (vtTarget != dragVt0) ui.g.synth.click();
                }
                // The release has been consumed by the feed, so the ui's click flag is cleared.
                ui.clicked = false;
            }
            if (ui.wheel != 0 && !dragging) {
                // One wheel notch moves exactly one page from the rounded target; a positive wheel
                // goes back a page. The wheel value is then zeroed.
                vtTarget = Math.max(0, Math.min(n - 1, Math.round(vtTarget) - Math.signum(ui.wheel)));
                ui.wheel = 0;
            }
        }
        // Updated every frame, even with comments open, so the next press edge is detected
        // correctly.
        prevDown = ui.mDown;
        // Fires only if no second tap arrived within 0.3 s.
        if (pendingTap > 0 && ui.g.time - pendingTap > 0.3f) {
            vidPaused = !vidPaused; pendingTap = -1;
        }
        if (!dragging) {
            // Each frame closes a fixed share of the gap; at dt 0.016, k is about 0.21. The min
            // with 1 stops a long frame from overshooting, and the snap below ends the endless
            // approach.
            float k = Math.min(1f, dt * 13f);
            vt += (vtTarget - vt) * k;
            if (Math.abs(vtTarget - vt) < 0.001f) vt = vtTarget;
        }
        int cur = Math.round(vtTarget);
        // Keyed on vtTarget, so playback restarts and unpauses as soon as a new page is chosen,
        // before the slide finishes.
        if (cur != vidIdx) { vidIdx = cur; vidT = 0; vidPaused = false; }
        if (!vidPaused) vidT += dt;

        int center = (int) Math.floor(vt);
        // Only pages from center-1 to center+2 can be on screen. For vt 2.4, pages 1 to 4 are
        // tried; offsets -1.4·vh and 1.6·vh are skipped, leaving pages 2 and 3.
        for (int i = Math.max(0, center - 1); i <= Math.min(n - 1, center + 2); i++) {
            float off = (i - vt) * vh;
            if (Math.abs(off) >= vh) continue;
            // The clip is saved and restored around each page so one page cannot paint over its
            // neighbour.
            Shape clip = g.getClip();
            g.clip(new Rectangle2D.Float(x, y + off, w, vh));
            // Only the active page gets the running clock; other pages show a still at 0.5 s.
            scene(g, ui, feed.get(i), x, y + off, w, vh, i == vidIdx ? vidT : 0.5f);
            overlay(g, ui, feed.get(i), x, y + off, w, vh);
            // progress bar for active
            if (i == vidIdx) {
                g.setColor(new Color(255, 255, 255, 60));
                g.fill(new Rectangle2D.Float(x, y + off + vh - 3 * S, w, 3 * S));
                g.setColor(Color.WHITE);
                // The bar wraps every 15 s; at vidT 20 it is a third full.
                g.fill(new Rectangle2D.Float(x, y + off + vh - 3 * S, w * ((vidT % 15) / 15f), 3 * S));
                // pause indicator
                if (vidPaused) {
                    g.setColor(new Color(255, 255, 255, 150));
                    Path2D tri = new Path2D.Float();
                    float pcx = x + w / 2, pcy = y + off + vh / 2;
                    tri.moveTo(pcx - 22 * S, pcy - 30 * S); tri.lineTo(pcx + 30 * S, pcy);
                    tri.lineTo(pcx - 22 * S, pcy + 30 * S); tri.closePath();
                    g.fill(tri);
                }
            }
            g.setClip(clip);
        }
        // The feed must hold at least one video, since it is read by index; the clamp keeps
        // rounding of the overshoot inside the list.
        Video vActive = feed.get(Math.max(0, Math.min(n - 1, Math.round(vt))));
        // big like animation: grow, float up, fade
        if (heartBurst >= 0) {
            heartBurst += dt;
            // Over one second the heart fades from opaque to clear, grows to 1.8 times its size
            // and rises 60·S; at 0.5 s it is half transparent, 1.4 times as large and 30·S higher.
            float fade = Math.max(0, 1 - heartBurst), stretch = 1f + heartBurst * 0.8f;
            Composite oldC = g.getComposite();
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, fade));
            ui.icon(g, "heartF", x + w / 2, y + vh / 2 - heartBurst * 60 * S,
                    60 * S * stretch, Ui.PINK);
            // The composite is restored so the fade does not affect later drawing.
            g.setComposite(oldC);
            if (heartBurst > 1) heartBurst = -1;
        }
        // top tabs
        ui.textC(g, "Подписки", x + w / 2 - 62 * S, y + 74 * S, 16, 1, new Color(255, 255, 255, 150));
        ui.textC(g,"Рекомендации", x + w / 2 + 52 * S, y + 74 * S, 16, 1, Color.WHITE);
        g.setColor(Color.WHITE);
        g.fill(new RoundRectangle2D.Float(x + w / 2 + 36 * S, y + 82 * S, 32 * S, 3 * S, 3 * S, 3 * S));
        // tab bar
        float ty = y + h - tabH;
        g.setColor(Color.BLACK); g.fill(new Rectangle2D.Float(x, ty, w, tabH));
        String[] tabs = {"Главная", "Друзья", "", "Входящие", "Профиль"};
        for (int i = 0; i < 5; i++) {
            // Five equal slots; each label is centred at (i + 0.5)/5 of the width.
            float tx = x + w * (i + 0.5f) / 5;
            // The middle slot is a layered button: cyan shifted left, red shifted right and white
            // on top, so only thin coloured edges show.
            if (i == 2) {
                g.setColor(new Color(0x25F4EE));
                g.fill(new RoundRectangle2D.Float(tx - 24 * S, ty + 12 * S, 44 * S, 30 * S, 10 * S, 10 * S));
                g.setColor(new Color(0xFE2C55));
                g.fill(new RoundRectangle2D.Float(tx - 20 * S, ty + 12 * S, 44 * S, 30 * S, 10 * S, 10 * S));
                g.setColor(Color.WHITE);
                g.fill(new RoundRectangle2D.Float(tx - 22 * S, ty + 12 * S, 44 * S, 30 * S, 10 * S, 10 * S));
                ui.textC(g,
                        "+", tx, ty + 36 * S, 24, 1, Color.BLACK);
                if (ui.hit(tx - 24 * S, ty + 8 * S, 48 * S, 40 * S)) {
                    // The click flag is cleared before post runs, so this press is handled only
                    // once.
                    ui.clicked = false; post(ui);
                }
            } else {
                ui.textC(g,
                        tabs[i], tx, ty + 40 * S, 11, 1, i == 0 ? Color.WHITE : new Color(255, 255, 255, 140));
            }
        }
        // Drawn last so the sheet covers the feed, the tabs and the tab bar.
        if (comments) commentsSheet(g, ui, vActive, x, y, w, vh);
    }

/*
 * Builds and draws a short-video feed. post captures the current frame into a new Video at the
 * head of the feed, rolls its view and like counts, pays a reward and starts a cooldown. overlay
 * and commentsSheet paint one video's interface and handle clicks on it. Every random choice they
 * draw comes from the video's seed, so the tint, sticker and fake comments stay the same on every
 * frame. The comments flag ties the parts together: the comment button sets it, the sheet's close
 * button or an outside click clears it, and post resets it.
 */

    void post(Ui ui) {
        // While cooling down, only a toast is shown; the time is rounded up, so 3.2 reads as 4.
        if (postCd > 0) { ui.toast("ВайбТок", "Подожди " + (int) Math.ceil(postCd) + " c перед новым видео"); return; }
        BufferedImage shot = ui.g.grabFrame(480, 852);
        Video v = new Video("шлёпа_" + (2021 + feed.size()),
                "мой вайб во дворе #саратов #шлёпа #2021",
                ui.g.synth.track().artist + " — " + ui.g.synth.track().title, 0, 0, 8);
        v.shot = shot;
        v.seed = rnd.nextLong();
        // The view count is 800..24799; likes divide it by 6..13, e.g.
        // 12000 / 8 = 1500 likes and 1500 / 25 = 60 comments.
        int views = 800 + rnd.nextInt(24000);
        int likes = views / (6 + rnd.nextInt(8));
        // The bonus raises the shown views and the payout only, since likes were already computed.
        if (ui.g.inside) { views += 3000; }
        v.likes = likes;
        v.comments = likes / 25;
        feed.add(0, v); // новое видео — сразу в ленту
        vt = 0;
        vtTarget = 0;
        this.comments = false;
        // Payout grows with views: 12000 views earn 60 + 171 = 231.
        int earn = 60 + views / 70;
        ui.g.shop.earn(earn, "ВайбТок: видео, " + views + " просмотров");
        ui.g.shop.postedVideo = true;
        ui.g.synth.coin();
        ui.toast("Видео опубликовано! " + views + " просмотров", "Монетизация ВайбТок: +" + earn + " ₽");
        postCd = 25f;
    }

    static final String[] STICKERS = {
            "ВАЙБ", "2021", "ЗИМА", "ЛОЛ", "ТОП", "ЖИЗА", "КРАСОТА", "ЭСТЕТИКА",
            "ВАУ", "МЕМ", "АХАХ", "ХОЧУ ТАК ЖЕ", "САРАТОВ", "ДВОР", "ШЛЁПА",
            "КРИНЖ", "ИМБА", "НОВЫЙ ГОД"};

    private void overlay(Graphics2D g, Ui ui, Video v, float x, float y, float w, float h) {
        float s = ui.S;
        // XOR with the constant gives overlay a random stream distinct from the comments sheet,
        // which seeds with v.seed directly; draw order must stay fixed or the decoration changes.
        Random r = new Random(v.seed ^ 0x5bd1e995L);
        // тонировка и стикеры поверх кадра
        Color tint = new Color(Color.HSBtoRGB(r.nextFloat(), 0.6f, 1f));
        g.setColor(new Color(tint.getRed(), tint.getGreen(), tint.getBlue(), 26 + r.nextInt(30)));
        g.fill(new Rectangle2D.Float(x, y, w, h));
        if (r.nextFloat() < 0.75f) {
            String st = STICKERS[r.nextInt(STICKERS.length)]
                    + (r.nextFloat() < 0.4f ? " #" + (1 + r.nextInt(99)) : "");
            AffineTransform at = g.getTransform();
            // Keeps the sticker's left edge between 30*s and w-190*s from the frame edge, leaving
            // room for its width and the right-hand column.
            float sx = x + 30 * s + r.nextFloat() * (w - 220 * s);
            float sy = y + 130 * s + r.nextFloat() * h * 0.35f;
            // Tilts the sticker by up to ±0.2 rad about its anchor; the saved transform is
            // restored afterwards so later drawing is not rotated.
            g.rotate((r.nextFloat() - 0.5f) * 0.4f, sx, sy);
            float fw = ui.tw(g, st, 16, 1) + 20 * s;
            g.setColor(r.nextBoolean() ? Color.WHITE : tint);
            g.fill(new RoundRectangle2D.Float(sx, sy - 22 * s, fw, 32 * s, 8 * s, 8 * s));
            ui.text(g, st, sx + 10 * s, sy, 16, 1, Color.BLACK);
            g.setTransform(at);
        }
        // затемнение — читабельность подписей и кнопок
        g.setPaint(new GradientPaint(0, y + h * 0.6f, new Color(0, 0, 0, 0), 0, y + h, new Color(0, 0, 0, 170)));
        g.fill(new Rectangle2D.Float(x, y + h * 0.6f, w, h * 0.4f));
        // правая колонка: аватар и кнопки
        float cx = x + w - 46 * s, cy = y + h * 0.42f;
        g.setColor(Color.WHITE);
        g.fill(new Ellipse2D.Float(cx - 24 * s, cy - 24 * s, 48 * s, 48 * s));
        // The avatar fill and face are clipped to a circle 2*s smaller than the white disc,
        // leaving a white ring; the old clip is put back right after.
        Shape clip = g.getClip();
        g.clip(new Ellipse2D.Float(cx - 22 * s, cy - 22 * s, 44 * s, 44 * s));
        g.setColor(new Color(0x6B4FA0));
        g.fill(new Rectangle2D.Float(cx - 22 * s, cy - 22 * s, 44 * s, 44 * s));
        Ui.floppaFace(g, cx, cy + 6 * s, 15 * s, 0);
        g.setClip(clip);
        g.setColor(new Color(0xFE2C55));
        g.fill(new Ellipse2D.Float(cx - 10 * s, cy + 16 * s, 20 * s, 20 * s));
        ui.textC(g, "+", cx, cy + 32 * s, 15, 1, Color.WHITE);
        float ly = cy + 76 * s;
        ui.icon(g, "heartF", cx, ly, 17 * s, v.liked ? new Color(0xFE2C55) : Color.WHITE);
        Path2D hp = heart(cx, ly, 17 * s);
        g.setColor(v.liked ? new Color(0xFE2C55) : Color.WHITE);
        g.fill(hp);
        ui.textC(g, fmt(v.likes), cx, ly + 36 * s, 13, 1, Color.WHITE);
        // Toggling the like adjusts the count by ±1 and clears ui.clicked so later checks in the
        // same frame, such as the sheet's outside-click test, do not act on this click.
        if (ui.hit(cx - 24 * s, ly - 24 * s, 48 * s, 48 * s)) {
            v.liked = !v.liked; v.likes += v.liked ? 1 : -1; ui.clicked = false; ui.g.synth.pop();
            if (v.liked) { heartBurst = 0; }
        }
        float cy2 = ly + 76 * s;
        g.setColor(Color.WHITE);
        g.fill(new Ellipse2D.Float(cx - 18 * s, cy2 - 16 * s, 36 * s, 30 * s));
        Path2D bubble = new Path2D.Float();
        bubble.moveTo(cx - 10 * s, cy2 + 10 * s); bubble.lineTo(cx - 16 * s, cy2 + 20 * s); bubble.lineTo(cx, cy2 + 12 * s);
        g.fill(bubble);
        g.setColor(Color.BLACK);
        for (int i = -1; i <= 1; i++) {
            g.fill(new Ellipse2D.Float(cx + i * 8 * s - 2.5f * s, cy2 - 3 * s, 5 * s, 5 * s));
        }
        ui.textC(g, fmt(v.comments), cx, cy2 + 40 * s, 13, 1, Color.WHITE);
        // Opening the sheet only sets the flag; the sheet itself is drawn by commentsSheet.
        if (ui.hit(cx - 24 * s, cy2 - 24 * s, 48 * s, 48 * s)) { comments = true; ui.clicked = false; }
        float sy2 = cy2 + 76 * s;
        Path2D share = new Path2D.Float();
        share.moveTo(cx + 16 * s, sy2); share.lineTo(cx - 2 * s, sy2 - 16 * s);
        share.lineTo(cx - 2 * s, sy2 - 7 * s);
        share.curveTo(cx - 18 * s, sy2 - 6 * s, cx - 20 * s, sy2 + 8 * s, cx - 18 * s, sy2 + 14 * s);
        share.curveTo(cx - 12 * s, sy2 + 4 * s, cx - 6 * s, sy2 + 4 * s, cx - 2 * s, sy2 + 5 * s);
        share.lineTo(cx - 2 * s, sy2 + 16 * s); share.closePath();
        g.setColor(Color.WHITE); g.fill(share);
        ui.textC(g, "Поделиться", cx, sy2 + 38 * s, 11, 1, Color.WHITE);
        // крутящийся диск с обложкой трека
        float dy = y + h - 60 * s;
        AffineTransform at2 = g.getTransform();
        // The disc turns 1.5 rad per unit of time around its own centre.
        g.rotate(ui.g.time * 1.5, cx, dy);
        g.setColor(new Color(0x222222));
        g.fill(new Ellipse2D.Float(cx - 22 * s, dy - 22 * s, 44 * s, 44 * s));
        ui.cover(g, ui.g.synth.cur, cx - 12 * s, dy - 12 * s, 24 * s);
        g.setTransform(at2);
        // подпись и бегущая строка с названием звука
        ui.text(g, "@" + v.author, x + 18 * s, y + h - 96 * s, 16, 1, Color.WHITE);
        ui.wrap(g, v.caption, x + 18 * s, y + h - 72 * s, w - 110 * s, 13.5f, 0, Color.WHITE);
        Shape mclip = g.getClip();
        g.clip(new Rectangle2D.Float(x + 40 * s, y + h - 34 * s, w - 150 * s, 24 * s));
        // Two copies of the title with a separator let the scroll wrap without a gap: the offset
        // runs from 0 up to mw, the width of one copy plus separator, then jumps back, and the
        // second copy then sits where the first began.
        String mt = v.music + "     ·     " + v.music;
        float mw = ui.tw(g, v.music + "     ·     ", 13, 0);
        ui.text(g, mt, x + 40 * s - ui.g.time * 40 * s % mw, y + h - 16 * s, 13, 0, Color.WHITE);
        g.setClip(mclip);
        ui.text(g, "♫", x + 18 * s, y + h - 16 * s, 14, 1, Color.WHITE);
    }

    /**
     * Two mirrored cubic curves run from the bottom tip at cy+sz to the top notch at cy-0.4*sz.
     */
    static Path2D heart(float cx, float cy, float sz) {
        Path2D p = new Path2D.Float();
        p.moveTo(cx, cy + sz);
        p.curveTo(cx - sz * 1.6f, cy - sz * 0.1f, cx - sz * 0.7f, cy - sz * 1.4f, cx, cy - sz * 0.4f);
        p.curveTo(cx + sz * 0.7f, cy - sz * 1.4f, cx + sz * 1.6f, cy - sz * 0.1f, cx, cy + sz);
        return p;
    }

    /**
     * Abbreviates with one decimal, e.g. 1500 gives 1.5K and 2300000 gives 2.3M; the decimal mark
     * follows the default locale.
     */
    static String fmt(int n) {
        return n >= 1000000 ? String.format("%.1fM", n / 1e6) : n >= 1000 ? String.format("%.1fK", n / 1e3) : String.valueOf(n);
    }

    /**
     * Dims the whole panel and slides a white sheet over its lower 60%; the extra 30*s of height
     * plus the rounded corners push the bottom corners off-panel.
     */
    private void commentsSheet(Graphics2D g, Ui ui, Video v, float px, float py, float pw, float ph) {
        float s = ui.S;
        g.setColor(new Color(0, 0, 0, 90));
        g.fill(new Rectangle2D.Float(px, py, pw, ph));
        float sh = ph * 0.6f, shy = py + ph * 0.4f;
        g.setColor(Color.WHITE);
        g.fill(new RoundRectangle2D.Float(px, shy, pw, sh + 30 * s, 26 * s, 26 * s));
        ui.textC(g, fmt(v.comments) + " комментариев", px + pw / 2, shy + 34 * s, 14, 1, Color.BLACK);
        if (ui.iconBtn(g, px + pw - 52 * s, shy + 10 * s, 36 * s, "close")) {
            comments = false;
        }
        // Seeding with v.seed regenerates the same names and comment texts each frame.
        Random r = new Random(v.seed);
        float ly = shy + 66 * s;
        // At most seven rows, 52*s apart; the loop stops early once a row would start below the
        // panel.
        for (int i = 0; i < 7 && ly < py + ph; i++, ly += 52 * s) {
            g.setColor(new Color(Color.HSBtoRGB(r.nextFloat(), 0.5f, 0.8f)));
            g.fill(new Ellipse2D.Float(px + 18 * s, ly, 34 * s, 34 * s));
            ui.text(g, "user" + (1000 + r.nextInt(9000)), px + 62 * s, ly + 12 * s, 12, 1, new Color(120, 120, 120));
            ui.text(g, COMMENTS[r.nextInt(COMMENTS.length)], px + 62 * s, ly + 31 * s, 14, 0, Color.BLACK);
        }
        // A click that no control consumed and that falls outside the sheet closes it.
        if (ui.clicked && !ui.hover(px, shy, pw, ph)) { comments = false; ui.clicked = false; }
    }

/*
 * Paints the animated picture of one short vertical clip into a given rectangle, picking one of
 * twenty hand-drawn scenes by each Video's scene number. scene takes the target Graphics2D, the
 * frame rectangle and a time value t. Every motion is a function of t alone, so calling it each
 * frame with a growing t animates the clip. Random layout details come from a Random rebuilt from
 * the Video's seed on every call, which keeps buildings, windows and items in place from frame to
 * frame. The only state kept between calls is the bands buffer, which the music scene reuses.
 */

    /**
     * Draws one frame of v's scene into x, y, w, h at time t; a scene number with no case draws
     * nothing. Cases that rotate restore the saved transform, and cases that thicken the stroke
     * set it back to a 1-pixel BasicStroke. The paint and colour are left as the last case set
     * them.
     */
    private void scene(Graphics2D g, Ui ui, Video v, float x, float y, float w, float h, float t) {
        // Almost every length and offset below is multiplied by s, so the layouts keep their
        // proportions for any value of it.
        float s = ui.S;
        // Rebuilt from the seed on each call, so the sequence of values, and with it every random
        // position, repeats exactly each frame. The order of draws from r therefore matters:
        // adding an r call shifts everything that follows it.
        Random r = new Random(v.seed);
        switch (v.scene) {
            case 0 -> { // FLOPPA
                g.setPaint(new GradientPaint(x, y, new Color(0x5B0FB8), x, y + h, new Color(0xFF2D95)));
                g.fill(new Rectangle2D.Float(x, y, w, h));
                AffineTransform at = g.getTransform();
                // Turns 0.6 radians per unit of t about a pivot at 45% height; the saved transform
                // is restored right after the rays, so the face and caption do not spin.
                g.rotate(t * 0.6, x + w / 2, y + h * 0.45f);
                for (int i = 0; i < 12; i++) {
                    g.setColor(new Color(255, 255, 255, 25));
                    // Twelve 12-degree wedges start every 30 degrees, giving alternating faint
                    // rays and gaps, each a pie of radius h centred on the pivot.
                    g.fill(new Arc2D.Float(x + w / 2 - h, y + h * 0.45f - h, h * 2, h * 2, i * 30, 12, Arc2D.PIE));
                }
                g.setTransform(at);
                // The absolute sine makes a 0..1 hop that never drops below the rest position; it
                // lifts the face up to 30*s and enlarges it by up to 12*s.
                float bounce = (float) Math.abs(Math.sin(t * 4.3));
                Ui.floppaFace(g, x + w / 2 + (float) Math.sin(t * 2.15) * 30 * s,
                        y + h * 0.5f - bounce * 30 * s, (80 + bounce * 12) * s, t);
                ui.textC(g, "ШЛЁПА ВАЙБИТ", x + w / 2, y + h * 0.22f, 30, Font.BOLD, Color.WHITE);
            }
            // Scenes 1 and 6 share the sky, moon and trailing snow call, and differ only in the
            // skyline.
            case 1, 6 -> { // ночной город
                g.setPaint(new GradientPaint(x, y, new Color(0x05061A), x, y + h, new Color(0x2A1745)));
                g.fill(new Rectangle2D.Float(x, y, w, h));
                g.setColor(new Color(255, 250, 230));
                g.fill(new Ellipse2D.Float(x + w * 0.7f, y + h * 0.12f, 40 * s, 40 * s));
                if (v.scene == 1) { // дома с горящими окнами
                    // Buildings are laid left to right, 40–100 wide and 120–340 tall before
                    // scaling, until the row passes the right edge. The loop ends only because
                    // each step adds at least 40*s, so s must be positive.
                    for (float bx = x; bx < x + w; ) {
                        float bw = (40 + r.nextFloat() * 60) * s, bh = (120 + r.nextFloat() * 220) * s;
                        g.setColor(new Color(10, 8, 20));
                        g.fill(new Rectangle2D.Float(bx, y + h - bh, bw - 4 * s, bh));
                        for (float by = y + h - bh + 10 * s; by < y + h - 10 * s; by += 18 * s)
                            for (float wx = bx + 6 * s; wx < bx + bw - 12 * s; wx += 14 * s) {
                                // One random value per window decides whether it can light (below
                                // 0.55) and its colour (below 0.4 purple, else amber). The sine
                                // term, phased by that same value, turns lit windows off for part
                                // of a slow cycle at different moments.
                                float lit = r.nextFloat();
                                if (lit < 0.55f && Math.sin(t * 0.7 + lit * 50) > -0.6) {
                                    g.setColor(lit < 0.4f ? new Color(0xB066FF) : new Color(0xFFC070));
                                    g.fill(new Rectangle2D.Float(wx, by, 8 * s, 10 * s));
                                }
                            }
                        bx += bw;
                    }
                } else { // огни вдоль воды
                    g.setColor(new Color(10, 12, 30));
                    g.fill(new Rectangle2D.Float(x, y + h * 0.62f, w, h * 0.38f));
                    for (int i = 0; i < 26; i++) {
                        // Lights sit w/25 apart, so i=0 is at x and i=25 at x+w. The squared term
                        // is 1 at both ends and near 0 in the middle, so the row arches up; e.g.
                        // i=0 sits 40*s lower than the centre.
                        float px = x + i * w / 25, py = y + h * 0.5f + (float) Math.pow((i - 12.5f) / 12.5f, 2) * 40 * s;
                        g.setColor(new Color(255, 200, 120));
                        g.fill(new Ellipse2D.Float(px - 3 * s, py - 3 * s, 6 * s, 6 * s));
                        for (int j = 0; j < 6; j++) {
                            float off = (float) Math.sin(t * 2 + j + i) * 4 * s;
                            // Six reflection streaks fade in alpha 90, 76, 62, 48, 34, 20 going
                            // down the water, each shifted sideways by its own sine so they
                            // shimmer.
                            g.setColor(new Color(255, 200, 120, 90 - j * 14));
                            g.fill(new Rectangle2D.Float(px - 2 * s + off, y + h * 0.64f + j * 14 * s, 4 * s, 6 * s));
                        }
                    }
                    g.setColor(new Color(40, 40, 60));
                    g.setStroke(new BasicStroke(4 * s));
                    // The bridge curve uses a 4*s stroke; the width-1 stroke is set again straight
                    // after.
                    g.draw(new QuadCurve2D.Float(x, y + h * 0.5f, x + w / 2, y + h * 0.56f, x + w, y + h * 0.5f));
                    g.setStroke(new BasicStroke(1));
                }
                // snow gets the same r after this case's own draws, so any values it takes follow
                // the seeded sequence used above.
                snow(g, x, y, w, h, t, r, s);
            }
            case 2 -> { // пряник крутится
                g.setPaint(new GradientPaint(x, y, new Color(0xFFE2A8), x, y + h, new Color(0xD98B3A)));
                g.fill(new Rectangle2D.Float(x, y, w, h));
                AffineTransform at = g.getTransform();
                // Wobbles up to 0.25 radians either way about the same point where pryanik is
                // centred.
                g.rotate(Math.sin(t) * 0.25, x + w / 2, y + h * 0.45f);
                Atlas.pryanik(g, (int) (x + w / 2), (int) (y + h * 0.45f), (int) (110 * s));
                g.setTransform(at);
                for (int i = 0; i < 10; i++) {
                    // Ten diamonds stepped 0.63 radians apart span about 6.3 radians, nearly one
                    // full turn, on an ellipse 150 by 120 units around the centre.
                    float ang = t * 2 + i * 0.63f;
                    g.setColor(new Color(255, 255, 255, 200));
                    ui.diamond(g, x + w / 2 + (float) Math.cos(ang) * 150 * s,
                            y + h * 0.45f + (float) Math.sin(ang) * 120 * s, 5 * s);
                }
                ui.textC(g, "10/10", x + w / 2, y + h * 0.75f, 54, Font.BOLD, new Color(0x5A1A00));
            }
            case 3 -> { // машина заводится на морозе
                g.setPaint(new GradientPaint(x, y, new Color(0x0B1230), x, y + h, new Color(0x5A6A8A)));
                g.fill(new Rectangle2D.Float(x, y, w, h));
                g.setColor(new Color(0xDFE6F5));
                g.fill(new Rectangle2D.Float(x, y + h * 0.66f, w, h * 0.34f));
                // A fast 2*s sideways shake, cut to a fifth while sin(t*0.8) is not positive, so
                // strong and weak shaking alternate.
                float bx = x + w / 2 + (float) Math.sin(t * 40) * 2 * s * (Math.sin(t * 0.8) > 0 ? 1 : 0.2f);
                float by = y + h * 0.60f;
                g.setColor(new Color(0xECE8DC));
                g.fill(new RoundRectangle2D.Float(bx - 130 * s, by - 40 * s, 260 * s, 60 * s, 10 * s, 10 * s));
                g.fill(new RoundRectangle2D.Float(bx - 70 * s, by - 85 * s, 140 * s, 50 * s, 8 * s, 8 * s));
                g.setColor(new Color(0x203050));
                g.fill(new Rectangle2D.Float(bx - 60 * s, by - 78 * s, 55 * s, 36 * s));
                g.fill(new Rectangle2D.Float(bx + 5 * s, by - 78 * s, 55 * s, 36 * s));
                g.setColor(Color.BLACK);
                g.fill(new Ellipse2D.Float(bx - 105 * s, by + 5 * s, 44 * s, 44 * s));
                g.fill(new Ellipse2D.Float(bx + 61 * s, by + 5 * s, 44 * s, 44 * s));
                g.setColor(new Color(255, 240, 200));
                g.fill(new Ellipse2D.Float(bx + 112 * s, by - 26 * s, 16 * s, 16 * s));
                for (int i = 0; i < 6; i++) {
                    // Each puff runs its own phase pt over 0..2.4, and six puffs offset by 0.4
                    // cover the cycle evenly. As pt rises a puff drifts left and up, grows from 20
                    // to 92 units and fades from alpha 160 to about 2.
                    float pt = (t * 0.8f + i * 0.4f) % 2.4f;
                    g.setColor(new Color(200, 200, 210, (int) Math.max(0, 160 - pt * 66)));
                    g.fill(new Ellipse2D.Float(bx - 150 * s - pt * 50 * s, by - pt * 40 * s, (20 + pt * 30) * s, (20 + pt * 30) * s));
                }
                ui.textC(g, "−25°C И ЗАВЕЛАСЬ", x + w / 2, y + h * 0.22f, 30, Font.BOLD, Color.WHITE);
                snow(g, x, y, w, h, t, r, s);
            }
            case 4 -> { // мигающая неоновая сетка
                g.setColor(new Color(0x16101E));
                g.fill(new Rectangle2D.Float(x, y, w, h));
                int cols = 6, rows = 11;
                float cw = w / cols, ch = h / rows;
                for (int i = 0; i < cols; i++) for (int j = 0; j < rows; j++) {
                    // The fractional part of a large scaled sine gives each cell a fixed value in
                    // [0,1) that depends only on i and j, so the pattern stays the same between
                    // frames without touching r.
                    double hsh = Math.sin(i * 12.9898 + j * 78.233) * 43758.5453;
                    hsh -= Math.floor(hsh);
                    // That value sets both the cell's blink speed and its phase. Lit cells below
                    // 0.7 are purple and the rest orange.
                    boolean on = Math.sin(t * (0.5 + hsh) + hsh * 20) > -0.2;
                    g.setColor(on ? (hsh < 0.7 ? new Color(0x9B40FF) : new Color(0xFF9A4A)) : new Color(0x0C0A14));
                    // Each cell is inset 8*s on every side, which leaves dark gaps of 16*s between
                    // neighbours.
                    g.fill(new Rectangle2D.Float(x + i * cw + 8 * s, y + j * ch + 8 * s, cw - 16 * s, ch - 16 * s));
                }
            }
            case 5 -> { // мем с подписью
                g.setColor(Color.WHITE);
                g.fill(new Rectangle2D.Float(x, y, w, h));
                // The caption wraps to the frame width minus a 24*s margin on each side.
                ui.wrap(g, "когда в «Подтёрочке» скидка на тульские пряники:", x + 24 * s, y + 140 * s, w - 48 * s, 22, Font.BOLD, Color.BLACK);
                // The face's last argument swings only ±0.15 here, instead of the raw t used in
                // scene 0.
                Ui.floppaFace(g, x + w / 2, y + h * 0.55f, 110 * s, (float) Math.sin(t * 6) * 0.15f);
            }
            case 7 -> { // музычка
                g.setPaint(new GradientPaint(x, y, new Color(0x120626), x, y + h, new Color(0x3A0B6E)));
                g.fill(new Rectangle2D.Float(x, y, w, h));
                // Passes the shared bands array to the synth and then reads it as bar heights, so
                // each frame shows whatever the array holds after that call.
                ui.g.synth.bands(bands);
                for (int i = 0; i < bands.length; i++) {
                    // Bars split the width evenly and rise from 70% of the height. A value of 0.5
                    // gives (10+150)*s = 160*s, and a value of 0 still leaves a 10*s stub.
                    float bw = w / bands.length, bh = (10 + bands[i] * 300) * s;
                    // The gradient is vertical over each bar's own height, so its x coordinates do
                    // not matter and are 0.
                    g.setPaint(new GradientPaint(0, y + h * 0.7f - bh, Ui.PINK, 0, y + h * 0.7f, Ui.PURPLE2));
                    g.fill(new RoundRectangle2D.Float(x + i * bw + 2, y + h * 0.7f - bh, bw - 4, bh, 4 * s, 4 * s));
                }
                ui.textC(g, "VAIBIK", x + w / 2, y + h * 0.25f, 54, Font.BOLD, Color.WHITE);
                ui.textC(g, ui.g.synth.track().title, x + w / 2, y + h * 0.31f, 18, Font.PLAIN, new Color(230, 210, 255));
            }
            case 8 -> { // снимок, заполняющий кадр
                if (v.shot != null) {
                    // The zoom breathes between 1.0 and 1.1 of the frame size.
                    float zoom = 1.05f + (float) Math.sin(t * 0.3) * 0.05f;
                    // Fits by width first, and if the height falls short, fits by height instead,
                    // so the image always covers the zoomed frame and is cropped. For example, a
                    // 360×640 frame, a 1000×500 shot and zoom 1.05 give dw 378 and dh 189, which
                    // is below 672. So dh becomes 672 and dw 1344, centred.
                    float dw = w * zoom, dh = dw * v.shot.getHeight() / v.shot.getWidth();
                    if (dh < h * zoom) { dh = h * zoom; dw = dh * v.shot.getWidth() / v.shot.getHeight(); }
                    g.drawImage(v.shot, (int) (x + w / 2 - dw / 2), (int) (y + h / 2 - dh / 2), (int) dw, (int) dh, null);
                } else { g.setColor(Color.DARK_GRAY); g.fill(new Rectangle2D.Float(x, y, w, h)); }
            }
            case 9 -> { // ночной город за окном, кружка с паром
                g.setPaint(new GradientPaint(x, y, new Color(0x0B1230), x, y + h, new Color(0x3A2060)));
                g.fill(new Rectangle2D.Float(x, y, w, h));
                for (int i = 0; i < 5; i++) {
                    g.setColor(new Color(10, 8, 22));
                    float bw = w / 5;
                    // Five blocks, every other one 40*s lower, each extending a full h below its
                    // top so no gap shows at the bottom.
                    g.fill(new Rectangle2D.Float(x + i * bw, y + h * 0.35f + (i % 2) * 40 * s, bw - 6 * s, h));
                }
                // Forty windows are scattered between 40% and 80% of the height; about 60% are
                // purple.
                for (int i = 0; i < 40; i++) {
                    float wx = x + r.nextFloat() * w, wy = y + h * 0.4f + r.nextFloat() * h * 0.4f;
                    g.setColor(r.nextFloat() < 0.6f ? new Color(0xB066FF) : new Color(0xFFC070));
                    g.fill(new Rectangle2D.Float(wx, wy, 7 * s, 9 * s));
                }
                snow(g, x, y, w, h, t, r, s);
                // The window frame (cross bars, then sill) is painted after the snow, so the
                // flakes appear to fall outside the glass.
                g.setColor(new Color(0xE8E4DC));
                g.fill(new Rectangle2D.Float(x, y + h * 0.48f, w, 16 * s));
                g.fill(new Rectangle2D.Float(x + w * 0.48f, y, 16 * s, h * 0.78f));
                g.setColor(new Color(0xE8E4DC));
                g.fill(new Rectangle2D.Float(x, y + h * 0.78f, w, h * 0.22f));
                g.setColor(new Color(0x7B2CFF));
                g.fill(new RoundRectangle2D.Float(x + w * 0.60f, y + h * 0.68f, 70 * s, 80 * s, 14 * s, 14 * s));
                for (int i = 0; i < 3; i++) {
                    // Three steam puffs a third of a cycle apart each rise 90*s per cycle while
                    // fading from alpha 120 to 0.
                    float ph = (t * 0.6f + i * 0.33f) % 1;
                    g.setColor(new Color(255, 255, 255, (int) (120 * (1 - ph))));
                    g.fill(new Ellipse2D.Float(x + w * 0.60f + 20 * s + (float) Math.sin(t * 2 + i) * 8 * s, y + h * 0.66f - ph * 90 * s, 16 * s, 16 * s));
                }
            }
            case 10 -> { // каток
                g.setPaint(new GradientPaint(x, y, new Color(0x0B1230), x, y + h * 0.5f, new Color(0x2A1745)));
                g.fill(new Rectangle2D.Float(x, y, w, h));
                g.setPaint(new GradientPaint(x, y + h * 0.5f, new Color(0x6F8FD6), x, y + h, new Color(0x2A3A6A)));
                g.fill(new Rectangle2D.Float(x, y + h * 0.5f, w, h * 0.5f));
                for (int i = 0; i < 6; i++) {
                    float tx = x + (i + 0.5f) * w / 6;
                    g.setColor(new Color(0xD9A8FF));
                    g.fill(new Ellipse2D.Float(tx - 8 * s, y + h * 0.3f, 16 * s, 16 * s));
                    g.setColor(new Color(217, 168, 255, 60));
                    g.fill(new Ellipse2D.Float(tx - 30 * s, y + h * 0.55f, 60 * s, 140 * s));
                }
                for (int i = 0; i < 4; i++) { // катающиеся по кругу
                    // Each skater has its own speed, from 0.6 to 1.05, and a start offset of 1.6
                    // radians, on an ellipse 0.35w by 0.12h around the rink centre.
                    float ang = t * (0.6f + i * 0.15f) + i * 1.6f;
                    float px = x + w / 2 + (float) Math.cos(ang) * w * 0.35f, py = y + h * 0.72f + (float) Math.sin(ang) * h * 0.12f;
                    // Hues step from 0.70 to 0.94, so each skater's body gets a different colour.
                    g.setColor(new Color(Color.HSBtoRGB(0.70f + i * 0.08f, 0.6f, 0.9f)));
                    g.fill(new RoundRectangle2D.Float(px - 10 * s, py - 50 * s, 20 * s, 40 * s, 10 * s, 10 * s));
                    g.setColor(new Color(0xF0D0B0));
                    g.fill(new Ellipse2D.Float(px - 8 * s, py - 66 * s, 16 * s, 16 * s));
                    g.setColor(new Color(20, 20, 30));
                    g.fill(new Rectangle2D.Float(px - 8 * s, py - 10 * s, 5 * s, 14 * s));
                    g.fill(new Rectangle2D.Float(px + 3 * s, py - 10 * s, 5 * s, 14 * s));
                }
                snow(g, x, y, w, h, t, r, s);
                ui.textC(g, "КАТОК ОТКРЫТ", x + w / 2, y + h * 0.20f, 32, Font.BOLD, Color.WHITE);
            }
            case 11 -> { // новогодняя ёлка
                g.setPaint(new GradientPaint(x, y, new Color(0x05061A), x, y + h, new Color(0x2A1745)));
                g.fill(new Rectangle2D.Float(x, y, w, h));
                float tx = x + w / 2, ty = y + h * 0.15f, baseY = y + h * 0.80f;
                for (int i = 0; i < 5; i++) {
                    // Five triangles start at 0, 1/5 … 4/5 of the tree height, and each is a
                    // quarter of that height tall, so they overlap. Half-widths grow from 0.12w to
                    // 0.44w toward the base.
                    float yy = ty + (baseY - ty) * i / 5, half = w * 0.12f + (w * 0.08f) * i;
                    Path2D tri = new Path2D.Float();
                    tri.moveTo(tx, yy); tri.lineTo(tx + half, yy + (baseY - ty) / 4); tri.lineTo(tx - half, yy + (baseY - ty) / 4); tri.closePath();
                    g.setColor(new Color(0x0D3B22));
                    g.fill(tri);
                }
                for (int i = 0; i < 60; i++) {
                    float fr = r.nextFloat();
                    // One random fraction sets both the height and the spread: a light at fraction
                    // fr may sit up to 0.04w+0.42w*fr either side of the centre line, so lights
                    // spread wider lower down.
                    float yy = ty + 20 * s + fr * (baseY - ty - 20 * s);
                    float half = (w * 0.04f + w * 0.42f * fr) * (r.nextFloat() * 2 - 1);
                    // Blinking depends only on t and the index, not on r, and the colour cycles
                    // through the four entries by index.
                    boolean on = Math.sin(t * 3 + i) > -0.3;
                    Color[] col = {new Color(0xB066FF), new Color(0xFF5FD2), new Color(0x5AA0FF), new Color(0xFFD27A)};
                    g.setColor(on ? col[i % 4] : new Color(40, 30, 50));
                    g.fill(new Ellipse2D.Float(tx + half - 4 * s, yy - 4 * s, 8 * s, 8 * s));
                }
                g.setColor(new Color(0xFFD27A));
                ui.diamond(g, tx, ty - 6 * s, 16 * s);
                snow(g, x, y, w, h, t, r, s);
                ui.textC(g, "С НОВЫМ 2022!", x + w / 2, y + h * 0.9f, 30, Font.BOLD, Color.WHITE);
            }
            case 12 -> { // *хрум*
                g.setPaint(new GradientPaint(x, y, new Color(0x2A1608), x, y + h, new Color(0x120904)));
                g.fill(new Rectangle2D.Float(x, y, w, h));
                AffineTransform at = g.getTransform();
                // Tilts the item up to 0.15 radians about the frame centre; the transform is
                // restored before the bubbles so they rise straight.
                g.rotate(Math.sin(t * 0.8) * 0.15, x + w / 2, y + h / 2);
                float cx = x + w / 2, cy = y + h / 2, r2 = 70 * s;
                g.setColor(new Color(0xE8C48A));
                g.fill(new RoundRectangle2D.Float(cx - r2 * 0.6f, cy - r2 * 1.6f, r2 * 1.2f, r2 * 3.2f, r2, r2));
                g.setColor(new Color(0xCF9A55));
                g.setStroke(new BasicStroke(5 * s));
                // Six diagonal stripes spaced 0.4*r2 apart, each rising 0.2*r2 toward the right.
                for (int i = 0; i < 6; i++) g.draw(new Line2D.Float(cx - r2 * 0.55f, cy - r2 + i * r2 * 0.4f, cx + r2 * 0.55f, cy - r2 * 0.8f + i * r2 * 0.4f));
                g.setStroke(new BasicStroke(1));
                g.setColor(new Color(0x7CC75A));
                g.fill(new Ellipse2D.Float(cx - r2 * 0.5f, cy - r2 * 1.85f, r2, r2 * 0.6f));
                g.setTransform(at);
                for (int i = 0; i < 8; i++) { // поднимающиеся пузыри
                    // Eight bubbles, phases 0.125 apart, sit at 20%, 28% … 76% of the width; each
                    // rises 200*s and fades from alpha 150 per cycle.
                    float pt = (t * 0.5f + i * 0.125f) % 1;
                    g.setColor(new Color(255, 230, 200, (int) (150 * (1 - pt))));
                    g.fill(new Ellipse2D.Float(x + w * (0.2f + 0.08f * i), y + h * 0.3f - pt * 200 * s, 20 * s, 20 * s));
                }
                ui.textC(g, "*хрум*", x + w / 2 + (float) Math.sin(t * 9) * 4 * s, y + h * 0.85f, 34, Font.BOLD, new Color(0xFFB020));
            }
            case 13 -> { // спящая шлёпа
                g.setPaint(new GradientPaint(x, y, new Color(0x1A0B3A), x, y + h, new Color(0x3B1170)));
                g.fill(new Rectangle2D.Float(x, y, w, h));
                // Size pulses by ±3% at a slow rate; the last argument is held at 0.
                Ui.floppaFace(g, x + w / 2, y + h * 0.55f, 95 * s * (1 + (float) Math.sin(t * 1.5) * 0.03f), 0);
                g.setColor(new Color(0xA06A3C));
                // i takes only −1 and 1, drawing a mirrored pair 36*s either side of centre; the
                // arcs below reuse the same offsets.
                for (int i = -1; i <= 1; i += 2) g.fill(new Ellipse2D.Float(x + w / 2 + i * 36 * s - 22 * s, y + h * 0.55f - 30 * s, 44 * s, 26 * s));
                g.setColor(new Color(0x1A120C));
                g.setStroke(new BasicStroke(3 * s));
                for (int i = -1; i <= 1; i += 2) g.draw(new Arc2D.Float(x + w / 2 + i * 36 * s - 16 * s, y + h * 0.55f - 26 * s, 32 * s, 14 * s, 180, 180, Arc2D.OPEN));
                g.setStroke(new BasicStroke(1));
                for (int i = 0; i < 3; i++) {
                    // Three z letters a third of a cycle apart drift up and right, grow from 20 to
                    // 40 points and fade out.
                    float pt = (t * 0.4f + i * 0.33f) % 1;
                    ui.text(g, "z", x + w * 0.68f + pt * 60 * s, y + h * 0.35f - pt * 120 * s, 20 + pt * 20, Font.BOLD, new Color(255, 255, 255, (int) (255 * (1 - pt))));
                }
            }
            case 14 -> { // подтёрочный haul
                g.setColor(new Color(0xF4F4F2));
                g.fill(new Rectangle2D.Float(x, y, w, h));
                g.setColor(Atlas.RED);
                g.fill(new Rectangle2D.Float(x, y + h * 0.12f, w, 60 * s));
                ui.textC(g, "ПОДТЁРОЧКА HAUL", x + w / 2, y + h * 0.12f + 42 * s, 26, Font.BOLD, Color.WHITE);
                int n = 9;
                for (int i = 0; i < n; i++) {
                    // Five bits of the seed per item pick a label: (seed >>> 5i) & 63 gives 0–63,
                    // and the modulo wraps it into Shop.ALL's range, which must not be empty. With
                    // the constructor's seed of 1078 for scene 14, items 0, 1 and 2 take 54, 33
                    // and 1 before the modulo, and every later item takes 0.
                    int id = (int) (v.seed >>> (i * 5) & 63) % Shop.ALL.size();
                    // Items form a 3×3 grid, with columns at 18%, 50% and 82% of the width and
                    // rows at 32%, 52% and 72% of the height. Each bobs 8*s on its own phase and
                    // is drawn 80*s square, centred on px.
                    float ang = t * 0.7f + i * 0.4f, px = x + w * (0.18f + (i % 3) * 0.32f), py = y + h * (0.32f + (i / 3) * 0.20f) + (float) Math.sin(ang) * 8 * s;
                    g.drawImage(ui.label(Math.abs(id)), (int) (px - 40 * s), (int) py, (int) (80 * s), (int) (80 * s), null);
                }
                // The total is 300 plus the seed modulo 1200; for seed 1078 it reads 1378.
                ui.textC(g, "итого: " + (300 + (int) (Math.abs(v.seed) % 1200)) + " ₽", x + w / 2, y + h * 0.95f, 24, Font.BOLD, Atlas.RED);
            }
            case 15 -> { // танцующие фигурки
                g.setPaint(new GradientPaint(x, y, new Color(0x2A0B55), x, y + h, new Color(0x0B0420)));
                g.fill(new Rectangle2D.Float(x, y, w, h));
                g.setColor(new Color(0xDFE6F5));
                g.fill(new Rectangle2D.Float(x, y + h * 0.75f, w, h * 0.25f));
                for (int i = 0; i < 3; i++) {
                    float px = x + w * (0.25f + i * 0.25f);
                    // Each dancer bobs up to 30*s. The arm swing runs at twice the bob rate.
                    float bob = (float) Math.abs(Math.sin(t * 4.3 + i)) * 30 * s;
                    float arm = (float) Math.sin(t * 8.6 + i) * 0.9f;
                    Color col = new Color(Color.HSBtoRGB(0.75f + i * 0.1f, 0.6f, 0.95f));
                    g.setColor(col);
                    g.fill(new RoundRectangle2D.Float(px - 16 * s, y + h * 0.75f - 120 * s - bob, 32 * s, 60 * s, 14 * s, 14 * s));
                    g.setColor(new Color(0xF0D0B0));
                    g.fill(new Ellipse2D.Float(px - 13 * s, y + h * 0.75f - 150 * s - bob, 26 * s, 26 * s));
                    g.setColor(col);
                    g.setStroke(new BasicStroke(9 * s, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    // sgn flips the vertical term, so when one arm rises by up to 36*s the other
                    // falls by the same amount.
                    for (int sgn = -1; sgn <= 1; sgn += 2)
                        g.draw(new Line2D.Float(px + sgn * 14 * s, y + h * 0.75f - 110 * s - bob,
                                px + sgn * 40 * s, y + h * 0.75f - 110 * s - bob - arm * sgn * 40 * s));
                    g.setColor(new Color(20, 20, 40));
                    for (int sgn = -1; sgn <= 1; sgn += 2)
                        g.draw(new Line2D.Float(px + sgn * 8 * s, y + h * 0.75f - 62 * s - bob, px + sgn * 14 * s, y + h * 0.75f - bob));
                    g.setStroke(new BasicStroke(1));
                }
                snow(g, x, y, w, h, t, r, s);
            }
            case 16 -> { // северное сияние
                g.setPaint(new GradientPaint(x, y, new Color(0x02030C), x, y + h, new Color(0x1A1040)));
                g.fill(new Rectangle2D.Float(x, y, w, h));
                for (int band = 0; band < 3; band++)
                    for (int i = 0; i < 40; i++) {
                        // Each band is forty strips of width w/40 plus one pixel, so neighbours
                        // overlap without seams. Each strip fades from its colour to transparent
                        // over 200*s below a wavy top edge.
                        float bx = x + i * w / 40f;
                        float by = y + h * (0.25f + band * 0.08f) + (float) Math.sin(i * 0.35 + t * (0.6 + band * 0.2)) * 40 * s;
                        // The middle band is teal and the outer two are violet.
                        Color cc = band == 1 ? new Color(60, 230, 190, 60) : new Color(170, 80, 255, 70);
                        g.setPaint(new GradientPaint(bx, by, cc, bx, by + 200 * s, new Color(cc.getRed(), cc.getGreen(), cc.getBlue(), 0)));
                        g.fill(new Rectangle2D.Float(bx, by, w / 40f + 1, 200 * s));
                    }
                g.setColor(new Color(6, 5, 14));
                // The same skyline loop as scene 1, with buildings 60–180 units tall, drawing from
                // r; it likewise ends only for positive s.
                for (float cx = x; cx < x + w; ) {
                    float bw = (40 + r.nextFloat() * 50) * s, bh = (60 + r.nextFloat() * 120) * s;
                    g.fill(new Rectangle2D.Float(cx, y + h - bh, bw - 3 * s, bh));
                    cx += bw;
                }
            }
            case 17 -> { // лицо с поднятой бровью
                g.setPaint(new GradientPaint(x, y, new Color(0x2A2A30), x, y + h, new Color(0x0E0E12)));
                g.fill(new Rectangle2D.Float(x, y, w, h));
                float cx = x + w / 2, cy = y + h * 0.45f, r2 = 95 * s;
                // Clamping at zero keeps the brow at rest for half of each cycle and lifts it up
                // to 22*s during the other half.
                float leap = (float) Math.max(0, Math.sin(t * 1.3)) * 22 * s; // бровь поднимается
                g.setColor(new Color(0x8C5A3C));
                g.fill(new Ellipse2D.Float(cx - r2, cy - r2 * 1.15f, 2 * r2, 2.3f * r2));
                g.setColor(new Color(255, 255, 255, 40));
                g.fill(new Ellipse2D.Float(cx - r2 * 0.5f, cy - r2 * 1.05f, r2 * 0.7f, r2 * 0.4f)); // блик
                g.setColor(new Color(0x1A0F0A)); // брови
                g.setStroke(new BasicStroke(9 * s, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.draw(new Line2D.Float(cx - r2 * 0.65f, cy - r2 * 0.3f, cx - r2 * 0.15f, cy - r2 * 0.3f));
                // Only the right brow moves. Its control point lifts 1.3 times as far as its ends,
                // so the arch sharpens as it rises.
                g.draw(new QuadCurve2D.Float(cx + r2 * 0.15f, cy - r2 * 0.3f - leap, cx + r2 * 0.4f, cy - r2 * 0.55f - leap * 1.3f,
                        cx + r2 * 0.68f, cy - r2 * 0.32f - leap));
                g.setStroke(new BasicStroke(1));
                for (int sgn = -1; sgn <= 1; sgn += 2) { // глаза
                    g.setColor(Color.WHITE);
                    g.fill(new Ellipse2D.Float(cx + sgn * r2 * 0.4f - 14 * s, cy - r2 * 0.14f, 28 * s, 14 * s));
                    g.setColor(new Color(0x2A1A10));
                    g.fill(new Ellipse2D.Float(cx + sgn * r2 * 0.4f - 6 * s, cy - r2 * 0.13f, 12 * s, 12 * s));
                }
                g.setColor(new Color(0x6A3A28)); // нос
                g.fill(new RoundRectangle2D.Float(cx - 14 * s, cy, 28 * s, 40 * s, 14 * s, 14 * s));
                g.setColor(new Color(0x3A1A12));
                g.setStroke(new BasicStroke(4 * s));
                g.draw(new Line2D.Float(cx - 30 * s, cy + r2 * 0.6f, cx + 30 * s, cy + r2 * 0.62f));
                g.setStroke(new BasicStroke(1));
                ui.textC(g, "когда сказал, что пойдёшь гулять в −25", x + w / 2, y + h * 0.82f, 17, Font.BOLD, Color.WHITE);
            }
            case 18 -> { // VAIBCRAFT: вайб-руда
                g.setColor(new Color(0x6C8FD8));
                g.fill(new Rectangle2D.Float(x, y, w, h));
                int n = 12; float cell = w / n;
                // A fresh Random on the same seed yields exactly the values r would, since r is
                // not drawn from in this case.
                Random rr = new Random(v.seed);
                for (int i = 0; i < n; i++) {
                    // Column heights are 5 to 8 blocks.
                    int col = 5 + rr.nextInt(4);
                    for (int j = 0; j < col; j++) {
                        float bx = x + i * cell, by = y + h - (j + 1) * cell;
                        // The top block is pale, the next one brown and the rest grey; e.g. with
                        // col 5, j=4 is pale, j=3 brown and j=0..2 grey.
                        g.setColor(j == col - 1 ? new Color(0xEEF2FF) : j > col - 3 ? new Color(0x6B4B38) : new Color(0x7F8590));
                        g.fill(new Rectangle2D.Float(bx, by, cell - 1, cell - 1));
                    }
                }
                g.setColor(new Color(0xB066FF)); // блок руды
                // The cast binds to t*2 before the modulo, so the ore block steps one column every
                // half unit of t through columns 3 to 8. It stays four cells above the bottom
                // edge.
                g.fill(new Rectangle2D.Float(x + cell * (3 + (int) (t * 2) % 6), y + h - cell * 4, cell - 1, cell - 1));
                ui.textC(g, "VAIBCRAFT: нашёл вайб-руду!", x + w / 2, y + h * 0.18f, 22, Font.BOLD, Color.WHITE);
            }
            case 19 -> { // лифт: 50% лифт 50% аттракцион
                g.setColor(new Color(0x7A4A28));
                g.fill(new Rectangle2D.Float(x, y, w, h));
                for (int i = 0; i < 12; i++) {
                    g.setColor(new Color(0, 0, 0, 30));
                    g.fill(new Rectangle2D.Float(x, y + i * h / 12f, w, 3 * s));
                }
                // A rapid ±2*s shake is added to the panel, the buttons and their numbers alike.
                float rock = (float) Math.sin(t * 40) * 2 * s;
                g.setColor(new Color(0x9A9A96)); // панель кнопок
                g.fill(new RoundRectangle2D.Float(x + w * 0.62f + rock, y + h * 0.35f, w * 0.22f, h * 0.36f, 10 * s, 10 * s));
                for (int i = 0; i < 5; i++) { // кнопки этажей
                    g.setColor(new Color(0x1A1A1A));
                    g.fill(new Ellipse2D.Float(x + w * 0.69f + rock, y + h * 0.38f + i * h * 0.064f, 24 * s, 24 * s));
                    // Labels run from 5 at the top down to 1 at the bottom.
                    ui.textC(g, String.valueOf(5 - i), x + w * 0.69f + 12 * s + rock, y + h * 0.38f + i * h * 0.064f + 17 * s, 12, Font.BOLD, Color.WHITE);
                }
                // 1 + (int)(t*0.8)%5 is summed as numbers before the text is joined, giving floors
                // 1–5 that advance every 1.25 units of t; at t=3 it shows 3.
                ui.textC(g, 1 + (int) (t * 0.8f) % 5 + " этаж", x + w / 2, y + h * 0.20f, 34, Font.BOLD, new Color(0xFF5A2A));
                ui.textC(g, "советский лифт: 50% лифт, 50% аттракцион", x + w / 2, y + h * 0.85f, 15, Font.BOLD, Color.WHITE);
            }
        }
    }

    /* ---------- приложения ---------- */

    private void snow(Graphics2D d, float x, float y, float w, float h, float t, Random r, float k) {
        // Each flake takes four nextFloat calls and one nextInt from r in a fixed order, so the
        // same sequence from r reproduces the same flakes and only t moves them.
        for (int i = 0; i < 70; i++) {
            float sx = r.nextFloat() * w, sp = 30 + r.nextFloat() * 50, sz = (1.5f + r.nextFloat() * 3) * k;
            // The fall offset grows with t and wraps with % h, so a flake leaving the bottom
            // reappears at the top; e.g. h=400, start 100, sp=50, k=1, t=2 gives
            // (100+100)%400=200.
            float sy = (r.nextFloat() * h + t * sp * k) % h;
            d.setColor(new Color(255, 255, 255, 120 + r.nextInt(120)));
            // Horizontal sway of up to 6*k pixels uses sin(t+i), so neighbouring flakes swing out
            // of phase.
            d.fill(new Ellipse2D.Float(x + sx + (float) Math.sin(t + i) * 6 * k, y + sy, sz, sz));
        }
    }

    private void vaibify(Graphics2D d, Ui ui, float x, float y, float w, float h) {
        float s = ui.S;
        Synth m = ui.g.synth;
        // The background fades from the current track's colour to the app background over the
        // top 70% of the height.
        d.setPaint(new GradientPaint(x, y, new Color(m.track().color), x, y + h * 0.7f, Ui.BG));
        d.fill(new Rectangle2D.Float(x, y, w, h));
        ui.text(d, "Vaibify", x + 26 * s, y + 96 * s, 26, 1, Color.WHITE);

        // The cover is a square spanning the width minus 40*s margins, and everything below is
        // laid out from its bottom edge.
        float cs = w - 80 * s;
        ui.cover(d, m.cur, x + 40 * s, y + 130 * s, cs);

        float ty = y + 130 * s + cs + 44 * s;
        ui.textFit(d, m.track().title, x + 30 * s, ty, 22, 1, Color.WHITE, w - 60 * s);
        ui.text(d, m.track().artist, x + 30 * s, ty + 26 * s, 14, 0, new Color(180, 180, 190));

        // прогресс
        float frac = Math.min(1f, m.position() / m.track().seconds());
        d.setColor(new Color(255, 255, 255, 50));
        d.fill(new RoundRectangle2D.Float(x + 30 * s, ty + 50 * s, w - 60 * s, 4 * s, 4 * s, 4 * s));
        d.setColor(Color.WHITE);
        d.fill(new RoundRectangle2D.Float(x + 30 * s, ty + 50 * s, (w - 60 * s) * frac, 4 * s, 4 * s, 4 * s));
        // The hit band is 24*s tall around the 4*s bar, and the seek fraction is the pointer's
        // offset along the bar over its width; clearing ui.clicked afterwards treats the click as
        // consumed.
        if (ui.hit(x + 30 * s, ty + 40 * s, w - 60 * s, 24 * s)) { m.seek((ui.mx - x - 30 * s) / (w - 60 * s)); ui.clicked = false; }

        float by = ty + 110 * s;
        float cx = x + w / 2;
        if (ui.iconBtn(d, cx - 110 * s, by - 22 * s, 44 * s, "prev")) m.prev();
        d.setColor(Color.WHITE);
        d.fill(new Ellipse2D.Float(cx - 32 * s, by - 32 * s, 64 * s, 64 * s));
        d.setColor(Color.BLACK);
        // The icon shows the current state: two bars while playing, a triangle while paused.
        if (m.playing) {
            d.fill(new Rectangle2D.Float(cx - 10 * s, by - 13 * s, 7 * s, 26 * s));
            d.fill(new Rectangle2D.Float(cx + 3 * s, by - 13 * s, 7 * s, 26 * s));
        } else {
            Path2D t = new Path2D.Float();
            t.moveTo(cx - 8 * s, by - 14 * s); t.lineTo(cx + 15 * s, by); t.lineTo(cx - 8 * s, by + 14 * s); t.closePath();
            d.fill(t);
        }
        // The hit test runs after the icon is drawn, so a toggle only shows in the icon on the
        // next frame.
        if (ui.hit(cx - 32 * s, by - 32 * s, 64 * s, 64 * s)) { m.toggle(); ui.clicked = false; }
        if (ui.iconBtn(d, cx + 66 * s, by - 22 * s, 44 * s, "next")) m.next();

        if (ui.button(d, x + 40 * s, by + 60 * s, w - 80 * s, 46 * s, "Открыть полный плеер · Q", 1))
            ui.g.playerOpen = true;
    }

    /**
     * Draws a decorative card, the balance from shop.money and as much of shop.history as fits.
     */
    private void bank(Graphics2D d, Ui ui, float x, float y, float w, float h) {
        float s = ui.S;
        d.setColor(new Color(0x0E0A18));
        d.fill(new Rectangle2D.Float(x, y, w, h));
        ui.text(d, "Вайббанк", x + 26 * s, y + 96 * s, 26, 1, Color.WHITE);
        float cx = x + 24 * s, cy = y + 120 * s, cw = w - 48 * s, ch = 200 * s;
        d.setPaint(new GradientPaint(cx, cy, new Color(0xA855F7), cx + cw, cy + ch, new Color(0x2A0B55)));
        d.fill(new RoundRectangle2D.Float(cx, cy, cw, ch, 26 * s, 26 * s));
        d.setColor(new Color(255, 255, 255, 30));
        d.fill(new Ellipse2D.Float(cx + cw * 0.5f, cy - ch * 0.3f, cw, cw));
        ui.text(d, "VAIBBANK", cx + 22 * s, cy + 40 * s, 18, 1, Color.WHITE);
        ui.text(d, "•••• •••• •••• 2021", cx + 22 * s, cy + 120 * s, 20, 1, Color.WHITE);
        ui.text(d, "ИГРОК ВАЙБИКОВ", cx + 22 * s, cy + 170 * s, 14, 1, new Color(255, 255, 255, 200));
        d.setColor(new Color(0xFFD21F));
        d.fill(new RoundRectangle2D.Float(cx + 22 * s, cy + 56 * s, 44 * s, 32 * s, 6 * s, 6 * s));

        ui.text(d, "Баланс", x + 26 * s, cy + ch + 46 * s, 15, 0, new Color(180, 170, 200));
        ui.text(d, ui.g.shop.money + " ₽", x + 26 * s, cy + ch + 90 * s, 40, 1, Color.WHITE);

        ui.text(d, "История", x + 26 * s, cy + ch + 140 * s, 17, 1, Color.WHITE);
        float ty = cy + ch + 176 * s;
        if (ui.g.shop.history.isEmpty()) ui.text(d, "Операций пока нет", x + 26 * s, ty, 14, 0, new Color(150, 140, 170));
        for (String hh : ui.g.shop.history) {
            // Stops once the next line would fall within 40*s of the bottom, so longer histories
            // are cut, not scrolled.
            if (ty > y + h - 40 * s) break;
            // Entries starting with "+" are drawn green, all others light.
            ui.textFit(d, hh, x + 26 * s, ty, 13.5f, 0, hh.startsWith("+") ? new Color(0x5EE38A) : new Color(230, 220, 240), w - 52 * s);
            ty += 30 * s;
        }
    }

    /**
     * Map zoom factor kept between frames, clamped to 1..4.
     */
    float mapZoom = 1f;

    private void map(Graphics2D d, Ui ui, float x, float y, float w, float h) {
        float s = ui.S;
        d.setColor(new Color(0xE9EDF5));
        d.fill(new Rectangle2D.Float(x, y, w, h));
        // Each wheel step changes zoom by 0.25 before clamping.
        mapZoom = Math.max(1f, Math.min(4f, mapZoom + ui.wheel * 0.25f));
        // The centre point is the home entrance when interior is 2, the last used door's outside
        // point when inside, otherwise the player's position.
        boolean center = ui.g.interior == 2;
        float wx0 = center ? ui.g.world.homeEntrance.x : (ui.g.inside ? ui.g.world.doors.get(ui.g.lastDoor).out.x : ui.g.pos.x);
        // The +8 on the door's z matches where the door labels are placed below.
        float wz0 = center ? ui.g.world.homeEntrance.z : (ui.g.inside ? ui.g.world.doors.get(ui.g.lastDoor).out.z + 8 : ui.g.pos.z);
        // At zoom 1 a 1040-unit world span fits the width minus 20*s; e.g. w=400, s=1 gives about
        // 0.365 px per unit, and zoom 2 doubles it.
        float scale = (w - 20 * s) / 1040f * mapZoom;
        // At zoom 1 the map is centred on the world origin; only when zoomed does it follow the
        // centre point.
        float worldCx = mapZoom > 1 ? wx0 : 0;
        float worldCz = mapZoom > 1 ? wz0 : 0;
        float ox = x + w / 2, oz = y + 110 * s + (h - 170 * s) / 2;
        // Converts a world (x, z) pair to screen coordinates relative to the map area's centre.
        BiFunction<Float, Float, float[]> scr = (wx, wz) -> new float[]{ox + (wx - worldCx) * scale, oz + (wz - worldCz) * scale};
        Shape clip0 = d.getClip();
        // Drawing is clipped to the band between the 110*s header and the 60*s footer; the
        // original clip is restored before the header is drawn.
        d.clip(new Rectangle2D.Float(x, y + 110 * s, w, h - 170 * s));
        d.setColor(new Color(0xDFE4EE));
        float[] q = scr.apply(World.XS[0] - 10, World.ZS[0] - 10);
        d.fill(new Rectangle2D.Float(q[0], q[1], (World.XS[World.XS.length - 1] - World.XS[0] + 20) * scale, (290 - World.ZS[0] + 10) * scale));
        d.setColor(new Color(0x7FA8D8));
        float[] hz = scr.apply(-700f, 290f);
        d.fill(new Rectangle2D.Float(hz[0], hz[1], 1400 * scale, 400 * scale));
        float[] rd = scr.apply(52f, 290f);
        d.setColor(new Color(0x666670));
        d.fill(new Rectangle2D.Float(rd[0], rd[1], 16 * scale, 400 * scale));
        // дом
        float[] home = scr.apply(ui.g.world.homeEntrance.x, ui.g.world.homeEntrance.z);
        d.setColor(new Color(0xFF2D75));
        d.fill(new RoundRectangle2D.Float(home[0] - 5 * s, home[1] - 5 * s, 10 * s, 10 * s, 3 * s, 3 * s));
        ui.textC(d, "дом", home[0], home[1] - 8 * s, 9, 1, new Color(0xFF2D75));
        // дороги
        d.setColor(new Color(0x5A5F6B));
        d.setStroke(new BasicStroke(Math.max(2f, 8 * scale)));
        for (float gx : World.XS) {
            float[] a = scr.apply(gx, World.ZS[0] - 4), b = scr.apply(gx, World.ZS[World.ZS.length - 1] + 4);
            d.draw(new Line2D.Float(a[0], a[1], b[0], b[1]));
        }
        for (float gz : World.ZS) {
            float[] a = scr.apply(World.XS[0] - 4, gz), b = scr.apply(World.XS[World.XS.length - 1] + 4, gz);
            d.draw(new Line2D.Float(a[0], a[1], b[0], b[1]));
        }
        d.setStroke(new BasicStroke(1));
        Color[] bCol = {new Color(0xB39DDB), Atlas.RED, new Color(0x6F8FD6), new Color(0x9FC9EF)};
        // Each rect is {x, z, angle, width, depth, kind}; kind indexes bCol, and kind 3 is drawn
        // as an ellipse.
        for (float[] bb : ui.g.world.mapRects) {
            float[] p = scr.apply(bb[0], bb[1]);
            // The transform is saved and restored per rect so one rotation does not carry into the
            // next.
            AffineTransform t = d.getTransform();
            d.rotate(-bb[2], p[0], p[1]);
            d.setColor(bCol[(int) bb[5]]);
            if (bb[5] == 3) d.fill(new Ellipse2D.Float(p[0] - bb[3] / 2 * scale, p[1] - bb[4] / 2 * scale, bb[3] * scale, bb[4] * scale));
            else d.fill(new RoundRectangle2D.Float(p[0] - bb[3] / 2 * scale, p[1] - bb[4] / 2 * scale, bb[3] * scale, bb[4] * scale, 3, 3));
            d.setTransform(t);
        }
        // двери «Подтёрочки»
        for (World.Door dr : ui.g.world.doors) {
            float[] p = scr.apply(dr.out.x, dr.out.z + 8);
            ui.textC(d, "Подтёрочка", p[0], p[1] + 4 * s, 9.5f, 1, Color.WHITE);
        }
        // киоски
        for (Vector3f kk : ui.g.world.kiosks) {
            float[] p = scr.apply(kk.x, kk.z);
            d.setColor(new Color(0xFFA020));
            d.fill(new Ellipse2D.Float(p[0] - 4 * s, p[1] - 4 * s, 8 * s, 8 * s));
        }
        float[] pp = scr.apply(0f, 108f);
        d.setColor(new Color(0x1F9E3A));
        d.fill(new Ellipse2D.Float(pp[0] - 5 * s, pp[1] - 5 * s, 10 * s, 10 * s));
        // ромбы и коты
        for (int i = 0; i < ui.g.world.orbs.size(); i++) {
            // Collected orbs are skipped; orbTaken is indexed in step with world.orbs.
            if (ui.g.orbTaken[i]) continue;
            float[] p = scr.apply(ui.g.world.orbs.get(i).x, ui.g.world.orbs.get(i).z);
            d.setColor(Ui.PURPLE);
            ui.diamond(d, p[0], p[1], 4 * s);
        }
        for (Cat c : ui.g.floppas) {
            if (c.inside) continue;
            float[] p = scr.apply(c.pos.x, c.pos.z);
            d.setColor(new Color(0xD9822B));
            d.fill(new Ellipse2D.Float(p[0] - 3 * s, p[1] - 3 * s, 6 * s, 6 * s));
        }
        // машины
        for (Npc.Car car : ui.g.npc.cars) {
            float[] p = scr.apply(car.pos.x, car.pos.z);
            d.setColor(new Color(0x333333));
            d.fill(new Rectangle2D.Float(p[0] - 2 * s, p[1] - 2 * s, 4 * s, 4 * s));
        }
        // стрелка игрока
        float[] me = scr.apply(wx0, wz0);
        AffineTransform t = d.getTransform();
        // The arrow points up before rotation and is turned by the player's yaw, offset by pi.
        d.rotate(-ui.g.yaw + Math.PI, me[0], me[1]);
        Path2D arrow = new Path2D.Float();
        arrow.moveTo(me[0], me[1] - 10 * s); arrow.lineTo(me[0] + 7 * s, me[1] + 8 * s);
        arrow.lineTo(me[0], me[1] + 4 * s); arrow.lineTo(me[0] - 7 * s, me[1] + 8 * s); arrow.closePath();
        d.setColor(new Color(0xFF2D75));
        d.fill(arrow);
        d.setTransform(t);
        d.setClip(clip0);
        header(d, ui, x, y, w, "Карта · Саратов", new Color(0x2BB673));
        ui.textC(d, ui.g.inside ? "Вы в «Подтёрочке»" : "колесо — масштаб · рыжие точки — Шлёпы · ромбы — кристаллы", x + w / 2, y + h - 40 * s, 11.5f, 0, new Color(60, 60, 70));
    }

    private void bag(Graphics2D d, Ui ui, float x, float y, float w, float h) {
        float s = ui.S;
        d.setColor(new Color(0xF4F4F2));
        d.fill(new Rectangle2D.Float(x, y, w, h));
        header(d, ui, x, y, w, "Сумка", Atlas.RED);
        // The row offset uses scroll before this frame's wheel input is applied, so scrolling
        // shows up one frame later.
        float py = y + 130 * s - scroll;
        // scroll never goes below zero.
        scroll = Math.max(0, scroll - ui.wheel * 40 * s);
        if (ui.g.shop.bag.isEmpty())
            ui.wrap(d, "Пусто. Сходи в «Подтёрочку» через дорогу или к ларьку с шаурмой.", x + 26 * s, py + 20 * s, w - 52 * s, 15, 0, new Color(100, 100, 100));
        Shape c0 = d.getClip();
        d.clip(new Rectangle2D.Float(x, y + 110 * s, w, h - 150 * s));
        // Iterating a copy of the entries lets shop.use change the bag during the loop without
        // disturbing the iteration.
        for (Map.Entry<Integer, Integer> e : new ArrayList<>(ui.g.shop.bag.entrySet())) {
            Shop.Product pr = Shop.byId(e.getKey());
            d.setColor(Color.WHITE);
            d.fill(new RoundRectangle2D.Float(x + 14 * s, py, w - 28 * s, 70 * s, 16 * s, 16 * s));
            // иконка
            if (pr.id < 1000) d.drawImage(ui.label(pr.id), (int) (x + 24 * s), (int) (py + 10 * s), (int) (50 * s), (int) (50 * s), null);
            else {
                d.setColor(new Color(0xE8C48A));
                d.fill(new RoundRectangle2D.Float(x + 34 * s, py + 10 * s, 30 * s, 50 * s, 20 * s, 20 * s));
            }
            ui.textFit(d, pr.name, x + 86 * s, py + 30 * s, 14, 1, new Color(30, 30, 30), w - 210 * s);
            ui.text(d, "× " + e.getValue(), x + 86 * s, py + 52 * s, 13, 0, new Color(110, 110, 110));
            if (ui.button(d, x + w - 112 * s, py + 16 * s, 88 * s, 38 * s, pr.edible ? "Съесть" : "Исп.", 2)) {
                String msg = ui.g.shop.use(pr.id);
                // A null message means nothing happened, so the toast, sound and boost run only on
                // a successful use.
                if (msg != null) {
                    ui.toast(msg, "Сумка");
                    ui.g.synth.pop();
                    if (pr.id == 44) ui.g.auroraBoost = 1f;
                }
            }
            // Rows are 70*s tall cards spaced 80*s apart.
            py += 80 * s;
        }
        d.setClip(c0);
    }

  // ---------- Drawing ----------
  private void notes(Graphics2D g, Ui u, float x, float y, float w, float h) {
    float s = u.S;
    g.setColor(new Color(0xFFFBE6));
    g.fill(new Rectangle2D.Float(x, y, w, h));
    header(g, u, x, y, w, "Заметки", new Color(0xC99400));
    u.text(g, "Список дел на 18.12.2021", x + 26 * s, y + 150 * s, 16, Font.BOLD, new Color(90, 70, 20));
    float ty = y + 190 * s;
    // Each quest takes 58*s of height, starting at y+190*s; with s=1 the third quest's baseline is
    // at y+306.
    for (Shop.Quest q : u.g.shop.quests) {
      // checkbox
      g.setColor(q.done ? new Color(0x2BB673) : new Color(0xC9B06A));
      g.setStroke(new BasicStroke(2.5f * s));
      g.draw(new RoundRectangle2D.Float(x + 26 * s, ty - 18 * s, 24 * s, 24 * s, 7 * s, 7 * s));
      if (q.done) {
        // These two segments draw a tick inside the 24*s box, which starts at ty-18*s.
        g.draw(new Line2D.Float(x + 31 * s, ty - 6 * s, x + 37 * s, ty + 0 * s));
        g.draw(new Line2D.Float(x + 37 * s, ty + 0 * s, x + 46 * s, ty - 13 * s));
      }
      // Restores a thin stroke so the text and the next checkbox are not drawn with the thick
      // outline stroke.
      g.setStroke(new BasicStroke(1f));
      u.wrap(g, q.text, x + 64 * s, ty, w - 90 * s, 15, Font.PLAIN, q.done ? new Color(150, 140, 110) : new Color(50, 40, 10));
      ty += 58 * s;
    }
    u.wrap(g, "P.S. вайб-кристаллы светятся фиолетовым — ищи во дворах и у дороги. За каждый +150 ₽.",
      x + 26 * s, ty + 20 * s, w - 52 * s, 13, Font.ITALIC, new Color(120, 100, 50));
  }

  private void weather(Graphics2D g, Ui u, float x, float y, float w, float h) {
    float s = u.S;
    g.setPaint(new GradientPaint(x, y, new Color(0x1D3A7A), x, y + h, new Color(0x0A1230)));
    g.fill(new Rectangle2D.Float(x, y, w, h));
    // The fixed seed 9 makes the snow layout the same on every frame, so only u.g.time moves it.
    snow(g, x, y, w, h, u.g.time, new Random(9), s);
    u.textC(g, "Саратов", x + w / 2, y + 140 * s, 30, Font.BOLD, Color.WHITE);
    g.setFont(u.font(110 * s, Font.PLAIN, "Segoe UI Light"));
    g.setColor(Color.WHITE);
    // The centring uses the metrics of the font set just above, so that font must be set before
    // the width is measured.
    g.drawString("−14°", x + w / 2 - g.getFontMetrics().stringWidth("−14°") / 2f, y + 270 * s);
    u.textC(g, "Снег · ветер 4 м/с · Волга замёрзла", x + w / 2, y + 310 * s, 15, Font.PLAIN, new Color(0xDCE6FF));
    String[] d = {"Вс", "Пн", "Вт", "Ср", "Чт"}; int[] t = {-12, -16, -9, -11, -18};
    for (int i = 0; i < 5; i++) {
      // Centres day i in its fifth of the width: i=0 lands at w/10 and i=4 at 9w/10.
      float cx = x + w * (0.5f + i) / 5f;
      u.textC(g, d[i], cx, y + 400 * s, 15, Font.BOLD, Color.WHITE);
      g.setColor(Color.WHITE); g.fill(new Ellipse2D.Float(cx - 10 * s, y + 420 * s, 20 * s, 14 * s));
      u.textC(g, t[i] + "°", cx, y + 466 * s, 16, Font.PLAIN, Color.WHITE);
    }
    u.wrap(g, "Синоптики обещают фиолетовое северное сияние над Саратовом. Вайб: 100%.",
      x + 30 * s, y + 540 * s, w - 60 * s, 14, Font.PLAIN, new Color(0xDCE6FF));
  }

  // ================== СООБЩЕНИЯ ==================
  int chat = -1;
  /**
   * Each entry is {sender, text}, where "0" marks the contact and "1" the player; the lists are
   * created lazily in messages.
   */
  final ArrayList<String[]>[] chats = new ArrayList[5];
  static final String[] CONTACTS = {"Мама", "Плюшик", "Саня с района", "Скала", "Бабушка с 1 этажа"};
  static final String[][] REPLIES = {
    {"Шапку надень!", "Купи хлеба в Подтёрочке", "Ты поел?", "Не гуляй допоздна"},
    {"Обнимашки!", "Я у ёлки на площади", "Снег такой мягкий", "Ты лучший"},
    {"Го на каток", "Чё как?", "Видел Скалу? Он бровь поднял", "Скинь вайбток"},
    {"*поднимает бровь*", "...", "*медленно кивает*", "*поднимает бровь ещё выше*"},
    {"Шлёпу кормил?", "Опять дворник не чистит", "Внучок, заходи на чай", "С наступающим!"},
  };
  static final String[] MY = {"Привет!", "Ок 👍", "Скоро буду", "Ахах", "Ага"};

  private void messages(Graphics2D g, Ui u, float x, float y, float w, float h, float dt) {
    float s = u.S;
    g.setColor(new Color(0x101418));
    g.fill(new Rectangle2D.Float(x, y, w, h));
    // Seeds each chat with the contact's first reply, so the list preview and the open chat always
    // have at least one entry.
    for (int i = 0; i < 5; i++) if (chats[i] == null) { chats[i] = new ArrayList<>(); chats[i].add(new String[]{"0", REPLIES[i][0]}); }

    if (chat < 0) {
      header(g, u, x, y, w, "Сообщения", new Color(0x137A44));
      for (int i = 0; i < 5; i++) {
        float ty = y + 120 * s + i * 72 * s;
        g.setColor(new Color(Color.HSBtoRGB(i * 0.18f, 0.5f, 0.8f)));
        g.fill(new Ellipse2D.Float(x + 20 * s, ty, 50 * s, 50 * s));
        u.textC(g, CONTACTS[i].substring(0, 1), x + 45 * s, ty + 33 * s, 20, Font.BOLD, Color.WHITE);
        u.text(g, CONTACTS[i], x + 84 * s, ty + 22 * s, 15, Font.BOLD, Color.WHITE);
        ArrayList<String[]> cl = chats[i];
        // Previews the newest entry; this list is never empty here because of the seeding above.
        u.textFit(g, cl.get(cl.size() - 1)[1], x + 84 * s, ty + 44 * s, 12.5f, Font.PLAIN, new Color(170, 180, 190), w - 110 * s);
        // Clearing u.clicked uses up the click so no other hit test in this frame reacts to it.
        if (u.hit(x, ty, w, 64 * s)) { u.clicked = false; chat = i; u.g.synth.click(); }
      }
      return;
    }
    // open chat
    g.setColor(new Color(0x137A44));
    g.fill(new Rectangle2D.Float(x, y, w, 100 * s));
    u.text(g, "‹  " + CONTACTS[chat], x + 16 * s, y + 84 * s, 18, Font.BOLD, Color.WHITE);
    // The back area sits over the header, and the return skips drawing the chat in the same frame.
    if (u.hit(x, y + 50 * s, 140 * s, 50 * s)) { u.clicked = false; chat = -1; return; }
    ArrayList<String[]> ch = chats[chat];
    float ty = y + h - 150 * s;
    // Draws newest-first from the bottom upward, 46*s per bubble, and stops once the next bubble
    // would rise to the header edge at y+110*s; older messages are simply not shown.
    for (int i = ch.size() - 1; i >= 0 && ty > y + 110 * s; i--) {
      boolean mine = ch.get(i)[0].equals("1"); String t = ch.get(i)[1];
      // A bubble is the text width plus 26*s of padding, capped at 70% of the screen width.
      float bw = Math.min(w * .7f, u.tw(g, t, 14, Font.PLAIN) + 26 * s);
      float bx = mine ? x + w - bw - 14 * s : x + 14 * s;
      g.setColor(mine ? new Color(0x2FBF71) : new Color(0x2A3038));
      g.fill(new RoundRectangle2D.Float(bx, ty - 30 * s, bw, 38 * s, 16 * s, 16 * s));
      u.textFit(g, t, bx + 13 * s, ty - 6 * s, 14, Font.PLAIN, Color.WHITE, bw - 20 * s);
      ty -= 46 * s;
    }
    // canned reply after a short delay
    if (replyT > 0) { replyT -= dt; if (replyT <= 0) { chats[replyChat].add(new String[]{"0", REPLIES[replyChat][new Random().nextInt(4)]}); u.g.synth.pop(); } else if (chat == replyChat) u.text(g, "печатает...", x + 18 * s, y + h - 132 * s, 12, Font.ITALIC, new Color(170, 180, 190)); }
    // reply buttons
    for (int i = 0; i < MY.length; i++) {
      // i%3 picks the column and i/3 the row, so the five buttons form a row of three and a row of
      // two, 44*s lower.
      float bx = x + 10 * s + (i % 3) * ((w - 20 * s) / 3f), by = y + h - 110 * s + (i / 3) * 44 * s;
      if (u.button(g, bx, by, (w - 20 * s) / 3f - 6 * s, 36 * s, MY[i].replace(" 👍", ""), 0)) {
        // Pressing again before the reply arrives restarts the 1.2 s timer, so one reply still
        // follows.
        ch.add(new String[]{"1", MY[i].replace(" 👍", "")}); replyT = 1.2f; replyChat = chat;
      }
    }
  }
  /**
   * Counts down by dt only while an open chat is drawn; when it drops to zero or below, one of the
   * contact's four replies is appended at random to replyChat, the chat it answers.
   */
  float replyT; int replyChat;
  static final String[] TAXI = {"Домой (двор на Чапаева)", "«Подтёрочка»", "Каток в парке", "Ёлка на площади", "Набережная Волги", "Храм", "Рынок", "Школа № 13"};
  /**
   * TAXI_P[i] is the x,z destination of TAXI[i]; the two arrays are parallel.
   */
  static final float[][] TAXI_P = {{24, -18}, {8, 50}, {-102, 22}, {0, 92}, {40, 284}, {0, -168}, {-212, -40}, {70, 0}};
  private void taxi(Graphics2D g, Ui u, float x, float y, float w, float h) {
    float s = u.S;
    g.setColor(new Color(0x1A1A1A));
    g.fill(new Rectangle2D.Float(x, y, w, h));
    header(g, u, x, y, w, "ВайбТакси", new Color(0xD18B00));
    u.text(g, "Куда едем? Подача ~1 мин", x + 22 * s, y + 140 * s, 15, Font.PLAIN, new Color(0xDCDCDC));
    for (int i = 0; i < TAXI.length; i++) {
      float ty = y + 160 * s + i * 64 * s;
      // 99 plus 0.6 per unit of x,z distance from the player: from the origin, home at (24,-18) is
      // 30 away, giving 117.
      int price = 99 + (int) (Math.hypot(TAXI_P[i][0] - u.g.pos.x, TAXI_P[i][1] - u.g.pos.z) * 0.6f);
      g.setColor(new Color(0x2A2A2A));
      g.fill(new RoundRectangle2D.Float(x + 14 * s, ty, w - 28 * s, 56 * s, 14 * s, 14 * s));
      u.textFit(g, TAXI[i], x + 28 * s, ty + 34 * s, 14.5f, Font.BOLD, Color.WHITE, w - 160 * s);
      u.textR(g, price + " ₽", x + w - 28 * s, ty + 34 * s, 15, Font.BOLD, new Color(0xFFC400));
      if (u.hit(x + 14 * s, ty, w - 28 * s, 56 * s)) {
        u.clicked = false;
        // Both refusals return before any money is taken, so a failed ride costs nothing.
        if (u.g.inside || u.g.inApt) { u.toast("ВайбТакси", "Выйди на улицу — водитель ждёт у подъезда"); return; }
        if (u.g.shop.money < price) { u.toast("ВайбТакси", "Не хватает денег: " + price + " ₽"); return; }
        u.g.shop.money -= price;
        // Inserting at index 0 keeps the history newest first.
        u.g.shop.history.add(0, "−" + price + " ₽ · ВайбТакси: " + TAXI[i]);
        u.g.pos.set(TAXI_P[i][0], 0, TAXI_P[i][1]);
        u.g.synth.honk();
        u.toast("Приехали: " + TAXI[i], "Спасибо, что выбрали ВайбТакси");
        u.g.phoneOpen = false; app = null;
      }
    }
  }

    // === Доставка ===
    private void delivery(Graphics2D g, Ui ui, float x, float y, float w, float h) {
        // Every length below is scaled by k, so the layout keeps its proportions at any size.
        float k = ui.S; g.setColor(new Color(0xF4F4F2)); g.fill(new Rectangle2D.Float(x, y, w, h));
        header(g, ui, x, y, w, "Подтёрочка.Доставка", Atlas.RED);
        // Rounds up, so 0.2 seconds left still shows as 1 second.
        if (deliveryT > 0) ui.textC(g, "Курьер в пути: " + (int) Math.ceil(deliveryT) + " c", x + w / 2, y + 150 * k, 18, 1, new Color(40, 40, 40));
        int[] ids = {0, 1, 10, 27, 37, 21, 31, 43};   // товары, доступные с доставкой
        for (int i = 0; i < ids.length; i++) {
            // Each id indexes Shop.ALL directly, so every id listed must exist there; rows are 66k
            // apart, leaving an 8k gap below each 58k card.
            Shop.Product p = Shop.ALL.get(ids[i]); float cy = y + 170 * k + i * 66 * k;
            g.setColor(Color.WHITE); g.fill(new RoundRectangle2D.Float(x + 12 * k, cy, w - 24 * k, 58 * k, 14 * k, 14 * k));
            g.drawImage(ui.label(p.id), (int) (x + 20 * k), (int) (cy + 6 * k), (int) (46 * k), (int) (46 * k), null);
            ui.textFit(g, p.name, x + 76 * k, cy + 26 * k, 13, 1, new Color(30, 30, 30), w - 200 * k);
            // The sum is computed before the string is joined, so a price of 150 prints as 249
            // with the delivery surcharge.
            ui.text(g, p.price + 99 + " ₽ с доставкой", x + 76 * k, cy + 46 * k, 12, 0, new Color(110, 110, 110));
            // The button is not drawn while a courier is on the way, so only one delivery can be
            // ordered at a time.
            if (deliveryT <= 0 && ui.button(g, x + w - 104 * k, cy + 11 * k, 84 * k, 36 * k, "Заказ", 2)) {
                if (ui.g.shop.money < p.price + 99) ui.toast("Доставка", "Не хватает денег");
                else {
                    ui.g.shop.money -= p.price + 99;
                    // Inserted at index 0 so the newest entry comes first in the history.
                    ui.g.shop.history.add(0, "−" + (p.price + 99) + " ₽ · доставка: " + p.name);
                    // Starts a 20-second countdown and remembers the item.
                    deliveryItem = p.id; deliveryT = 20; ui.g.synth.coin();
                }
            }
        }
    }

    /**
     * Keyed by file name; an entry is never removed, even when its file changes.
     */
    final HashMap<String, BufferedImage> thumbs = new HashMap<>();  // кэш миниатюр галереи

    private void news(Graphics2D g, Ui ui, float x, float y, float w, float h) {
        float k = ui.S; g.setColor(new Color(0xF6F6F6)); g.fill(new Rectangle2D.Float(x, y, w, h));
        header(g, ui, x, y, w, "Саратов 24", new Color(0x9C2A10));
        String[] heads = {"На площади зажгли ёлку с фиолетовой гирляндой", "Каток в парке открыт до полуночи",
            "Жители жалуются: Шлёпа занял все лавочки", "«Подтёрочка» снизила цены на прянники",
            "Синий плюшевый великан обнимает прохожих", "Во дворах заметили мужчину, который поднимает бровь",
            "Лифт на Чапаева снова работает", "Над Волгой видели фиолетовое сияние", "Синоптики: −14 и снег до выходных"};
        // The cards use the scroll value from before this frame's wheel input. The upper bound is
        // the feed height (9 × 90k) minus h plus 200k; when the feed is shorter than that, the
        // bound goes negative and the outer max pins scroll at 0.
        float cy = y + 128 * k - scroll; scroll = Math.max(0, Math.min(heads.length * 90 * k - h + 200 * k, scroll - ui.wheel * 40 * k));
        for (int i = 0; i < heads.length; i++) {
            // The hue drops by 0.07 per item, from 0.75 for the first card to 0.19 for the ninth.
            g.setColor(new Color(Color.HSBtoRGB(.75f - i * .07f, .45f, .85f)));
            g.fill(new RoundRectangle2D.Float(x + 14 * k, cy, 80 * k, 70 * k, 10 * k, 10 * k));
            ui.wrap(g, heads[i], x + 106 * k, cy + 22 * k, w - 124 * k, 13.5f, 1, new Color(30, 30, 30));
            // Minutes are not zero-padded: item 0 shows 8:10 and item 8 shows 16:50.
            ui.text(g, "18 декабря, " + (8 + i) + ":" + (10 + i * 5), x + 106 * k, cy + 64 * k, 11, 0, new Color(120, 120, 120));
            cy += 90 * k;
        }
    }

    // === Фонарик ===
    private void torch(Graphics2D g, Ui ui, float x, float y, float w, float h) {
        float k = ui.S; boolean on = ui.g.flashlight;
        // A dark base that the radial glow below brightens when the flashlight is on.
        g.setColor(on ? new Color(0x2A2A33) : new Color(0x0E0E12)); g.fill(new Rectangle2D.Float(x, y, w, h));
        if (on) {
            // The glow fades from a translucent warm white at the centre to fully transparent at
            // radius 0.8 w.
            g.setPaint(new RadialGradientPaint(new Point2D.Float(x + w / 2, y + h * .45f), w * .8f,
                new float[]{0, 1}, new Color[]{new Color(255, 250, 220, 120), new Color(255, 250, 220, 0)}));
            g.fill(new Rectangle2D.Float(x, y, w, h));
        }
        float cx = x + w / 2, cy = y + h * .45f;
        g.setColor(on ? new Color(0xFFF2B0) : new Color(0x3A3A44));   // корпус фонарика
        g.fill(new RoundRectangle2D.Float(cx - 50 * k, cy - 100 * k, 100 * k, 200 * k, 50 * k, 50 * k));
        g.setColor(on ? Color.WHITE : new Color(0x6A6A74));
        // The white lens sits near the top of the body when on and lower down in grey when off, so
        // its position shows the state.
        g.fill(new Ellipse2D.Float(cx - 30 * k, on ? cy - 90 * k : cy + 30 * k, 60 * k, 60 * k));     // линза
        ui.textC(g, on ? "Фонарик включён" : "Фонарик выключен", cx, cy + 160 * k, 18, 1, Color.WHITE);
        ui.textC(g, "свет падает туда, куда ты смотришь", cx, cy + 186 * k, 12.5f, 0, new Color(200, 200, 210));
        // Only a hit on the flashlight body toggles the flag; ui.clicked is cleared once the press
        // is handled.
        if (ui.hit(cx - 50 * k, cy - 100 * k, 100 * k, 200 * k)) { ui.clicked = false; ui.g.flashlight = !on; ui.g.synth.click(); }
    }

    private void gallery(Graphics2D g, Ui ui, float x, float y, float w, float h) {
        float k = ui.S; g.setColor(Color.BLACK); g.fill(new Rectangle2D.Float(x, y, w, h));
        header(g, ui, x, y, w, "Галерея", new Color(0x6A20C8));
        java.io.File dir = Plat.pictures();
        String[] fs = dir.list();
        // A missing folder (null list) and an empty one show the same hint.
        if (fs == null || fs.length == 0) { ui.wrap(g, "Пока нет фото. Открой «Камера» и сфотографируй двор — снимки появятся здесь.", x + 24 * k, y + 160 * k, w - 48 * k, 15, 0, Color.WHITE); return; }
        // Reverse order of the names, so the order only follows capture time if the names sort
        // that way.
        java.util.Arrays.sort(fs, Collections.reverseOrder());    // свежее первым
        float s = (w - 8 * k) / 3;   // иконки 3×N квадратами
        // With 3 columns, the 15-file cap gives five rows; the index maps to column i % 3 and row
        // i / 3, so i = 7 goes to column 1, row 2.
        for (int i = 0; i < fs.length && i < 15; i++) {   // не больше пяти рядов
            // Each thumbnail is decoded once per name. A file that fails to load (ImageIO.read
            // returns null for an unknown format, which then throws here) is cached as a 1×1 image
            // and never retried.
            BufferedImage t = thumbs.computeIfAbsent(fs[i], n -> {
                try {
                    BufferedImage src = ImageIO.read(new java.io.File(dir, n));
                    BufferedImage d = new BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB);
                    Graphics2D gg = d.createGraphics(); Ui.hints(gg);
                    // Takes the central m×m square. For a 400×300 photo, m = 300 and source x runs
                    // from 50 to 350.
                    int m = Math.min(src.getWidth(), src.getHeight());   // обрезка по центру до квадрата
                    gg.drawImage(src, 0, 0, 160, 160, (src.getWidth() - m) / 2, (src.getHeight() - m) / 2,
                        (src.getWidth() + m) / 2, (src.getHeight() + m) / 2, null);
                    gg.dispose(); return d;
                } catch (Exception e) { return new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB); }
            });
            g.drawImage(t, (int) (x + 2 * k + i % 3 * (s + 2 * k)), (int) (y + 114 * k + i / 3 * (s + 2 * k)), (int) s, (int) s, null);
        }
        // The count covers all files, not just the 15 drawn.
        ui.text(g, fs.length + " фото", x + 20 * k, y + h - 40 * k, 13, 0, new Color(200, 200, 210));
    }

    // === Калькулятор ===
    String cDisp = "0"; double cAcc; char cOp; boolean cNew = true, cOpLast;

    private void calcApp(Graphics2D g, Ui ui, float x, float y, float w, float h) {
        float k = ui.S; g.setColor(Color.BLACK); g.fill(new Rectangle2D.Float(x, y, w, h));
        // Switches to a smaller font once the text is longer than 9 characters.
        ui.textR(g, cDisp, x + w - 24 * k, y + 250 * k, cDisp.length() > 9 ? 36 : 60, 0, Color.WHITE);
        String[][] keys = {{"C", "±", "%", "÷"}, {"7", "8", "9", "×"}, {"4", "5", "6", "−"}, {"1", "2", "3", "+"}, {"0", "", ",", "="}};
        float bw = (w - 50 * k) / 4;
        for (int r = 0; r < keys.length; r++) for (int c = 0; c < 4; c++) {
            String s = keys[r][c]; if (s.isEmpty()) continue;
            float bx = x + 10 * k + c * (bw + 10 * k), by = y + 290 * k + r * (bw + 8 * k);
            boolean op = c == 3, fn = r == 0 && c < 3;
            g.setColor(op ? new Color(0xFF9F0A) : fn ? new Color(0xA5A5A5) : new Color(0x333333));
            // The "0" key spans two columns plus the gap, and the empty cell after it is skipped.
            float bw2 = s.equals("0") ? bw * 2 + 10 * k : bw;
            g.fill(new RoundRectangle2D.Float(bx, by, bw2, bw, bw, bw));
            ui.textC(g, s, bx + bw2 / 2, by + bw / 2 + 9 * k, 24, 0, fn ? Color.BLACK : Color.WHITE);
            if (ui.hit(bx, by, bw2, bw)) { ui.clicked = false; cKey(s); ui.g.synth.click(); }
        }
    }

    private void cKey(String s) {
        // An operator right after another one only replaces it.
        boolean opLast = cOpLast; cOpLast = false;
        // A digit starts a new number after an operator, after "=" or over a lone "0", and
        // otherwise appends.
        if (s.length() == 1 && Character.isDigit(s.charAt(0))) { cDisp = cNew || cDisp.equals("0") ? s : cDisp + s; cNew = false; return; }
        // If the display cannot be parsed, for example after the error text, v stays 0.
        double v = 0; try { v = Double.parseDouble(cDisp.replace(',', '.')); } catch (Exception ignored) {}
        switch (s) {
            case "C" -> { cDisp = "0"; cAcc = 0; cOp = 0; cNew = true; }
            // Works only on the text, so "0" becomes "-0".
            case "±" -> cDisp = cDisp.startsWith("-") ? cDisp.substring(1) : "-" + cDisp;
            case "%" -> { cDisp = fmtN(v / 100); cNew = true; }
            case "," -> { if (cNew) cDisp = "0"; if (!cDisp.contains(",")) cDisp += ","; cNew = false; }
            default -> {   // операции и =
                // Applies the pending operator left to right, with no precedence. For 2 + 3 × 4 =,
                // "+" stores 2, "×" gives 5, and "=" gives 20.
                if (cOp != 0 && !(opLast && !s.equals("="))) switch (cOp) {
                    case '+' -> cAcc += v; case '−' -> cAcc -= v; case '×' -> cAcc *= v;
                    // Division by zero yields NaN, which fmtN shows as the error text.
                    case '÷' -> cAcc = v == 0 ? Double.NaN : cAcc / v;
                } else if (cOp == 0) cAcc = v;
                // "=" clears the pending operator, so the next operator starts from the shown
                // value.
                cOp = s.equals("=") ? 0 : s.charAt(0); cDisp = fmtN(cAcc); cNew = true; cOpLast = true;
            }
        }
    }

    static String fmtN(double v) {
        if (Double.isNaN(v) || Double.isInfinite(v)) return "Ошибка";
        // Whole values under 1e12 print without a fraction, so 20.0 prints as 20.
        if (v == Math.rint(v) && Math.abs(v) < 1e12) return String.valueOf((long) v);
        // Rounds to 8 decimals with a comma separator: 0.1 + 0.2 prints as 0,3.
        return String.valueOf(Math.rint(v * 1e8) / 1e8).replace('.', ',');
    }

    // === Змейка ===
    ArrayList<int[]> sn = new ArrayList<>();   // сегменты, голова первой
    /**
     * The applied direction (sdx, sdy) is kept separate from the requested one (ndx, ndy); the
     * request is only applied at the next step.
     */
    int sdx = 1, sdy, ndx = 1, ndy, fx = 10, fy = 8, sScore, sBest;
    float sStep;
    boolean sDead = true;

    void snakeTurn(int ndx, int ndy) {
        // Compared with the applied direction, so turning straight back into the neck is refused.
        if (ndx != -sdx || ndy != -sdy) { this.ndx = ndx; this.ndy = ndy; }   // разворот на месте запрещён
        // A key press while dead restarts the game; the reset then overwrites the requested
        // direction with rightward.
        if (sDead) snakeReset();
    }

    void snakeReset() {
        sn.clear();
        // Four segments at x = 6, 5, 4, 3 on row 10, head first, facing right.
        for (int i = 0; i < 4; i++) sn.add(new int[]{6 - i, 10});
        ndx = 1; sdx = 1; ndy = 0; sdy = 0;
        // The food starts at (12, 10), straight ahead of the head.
        sScore = 0; sDead = false; fx = 12; fy = 10;
    }

    private void snake(Graphics2D g, Ui ui, float x, float y, float w, float h, float dt) {
        float k = ui.S; int cols = 16, rows = 22;
        float cell = (w - 20 * k) / cols, ox = x + 10 * k, oy = y + 120 * k;
        g.setColor(new Color(0x0E1A10)); g.fill(new Rectangle2D.Float(x, y, w, h));
        ui.text(g, "Змейка · " + sScore + "  (рекорд " + sBest + ")", x + 20 * k, y + 98 * k, 16, 1, new Color(0x7FFF9A));
        g.setColor(new Color(0x14281A)); g.fill(new Rectangle2D.Float(ox, oy, cell * cols, cell * rows));
        if (!sDead) {
            sStep += dt;
            // Moves once every 0.12 s or so; sStep is reset to 0, so any time over the threshold
            // is dropped.
            if (sStep > .12f) {   // шаг змейки
                sStep = 0; sdx = ndx; sdy = ndy;
                int[] head = sn.get(0); int nx = head[0] + sdx, ny = head[1] + sdy;
                boolean hit = nx < 0 || ny < 0 || nx >= cols || ny >= rows;   // стена
                // Checked against every segment before the tail moves.
                for (int[] p : sn) if (p[0] == nx && p[1] == ny) hit = true;   // свой хвост
                if (hit) { sDead = true; sBest = Math.max(sBest, sScore); ui.g.synth.honk(); }
                else {
                    sn.add(0, new int[]{nx, ny});
                    // Eating keeps the tail, so the snake grows by one. New food is placed at
                    // random and may land on the body.
                    if (nx == fx && ny == fy) { sScore++; ui.g.synth.coin(); Random r = new Random(); fx = r.nextInt(cols); fy = r.nextInt(rows); }
                    else sn.remove(sn.size() - 1);
                }
            }
        }
        // Food and segments are inset by a small margin so neighbouring cells stay visibly apart.
        g.setColor(new Color(0xB066FF)); g.fill(new Ellipse2D.Float(ox + fx * cell + 2, oy + fy * cell + 2, cell - 4, cell - 4));
        for (int i = 0; i < sn.size(); i++) {
            int[] p = sn.get(i);
            g.setColor(i == 0 ? new Color(0x7FFF9A) : new Color(0x3FCF6A));
            g.fill(new RoundRectangle2D.Float(ox + p[0] * cell + 1, oy + p[1] * cell + 1, cell - 2, cell - 2, 6 * k, 6 * k));
        }
        // Shown over the board both before the first game and after a crash.
        if (sDead) ui.textC(g, "WASD / стрелки — начать", x + w / 2, oy + cell * rows / 2, 17, 1, Color.WHITE);
    }

/*
 * Draws three phone screens (compass, calls, camera) into a given rectangle with Graphics2D, with
 * all sizes scaled by ui.S. Each method draws one frame and handles taps through ui.hit. A handled
 * tap sets ui.clicked to false so no other control acts on it. The calling and callT fields keep
 * the call screen's state between frames. The camera screen only shows lastPhoto and photoMsg and
 * raises ui.g.takePhoto when the shutter is tapped.
 */

    // ---- КОМПАС (повёрнут по yaw) ----
    private void compass(Graphics2D g2, Ui ui, float x, float y, float w, float h) {
        float s = ui.S;
        g2.setColor(Color.BLACK);
        g2.fill(new Rectangle2D.Float(x, y, w, h));
        float cx = x + w / 2, cy = y + h * 0.42f, r = w * 0.38f;

        // кольцо (поворачивается)
        AffineTransform t = g2.getTransform();
        // Rotates by yaw minus PI around the dial centre, so the ring and its letters turn
        // together. The transform saved above is restored afterwards, which keeps the pointer and
        // text upright.
        g2.rotate(ui.g.yaw - Math.PI, cx, cy);
        g2.setColor(new Color(0x2A2A30));
        g2.fill(new Ellipse2D.Float(cx - r, cy - r, r * 2, r * 2));
        // Before rotation the letters sit at quarter turns, with index 0 at the top; that letter
        // is drawn in red.
        String[] dirs = {"С", "В", "Ю", "З"};
        for (int i = 0; i < 4; i++) {
            double a = i * Math.PI / 2;
            ui.textC(g2, dirs[i], cx + (float) Math.sin(a) * r * 0.8f,
                cy - (float) Math.cos(a) * r * 0.8f + 8 * s, 22f, Font.BOLD, i == 0 ? new Color(0xFF4040) : Color.WHITE);
        }
        // Draws 72 ticks 5° apart; every sixth one (every 30°) is brighter.
        for (int i = 0; i < 72; i++) {
            double a = i * Math.PI / 36;
            g2.setColor(new Color(255, 255, 255, i % 6 == 0 ? 220 : 90));
            g2.draw(new Line2D.Float(cx + (float) Math.sin(a) * r * 0.92f, cy - (float) Math.cos(a) * r * 0.92f,
                cx + (float) Math.sin(a) * r, cy - (float) Math.cos(a) * r));
        }
        g2.setTransform(t);

        // стрелка (неподвижная — указатель)
        g2.setColor(new Color(0xFF4040));
        g2.fill(new Polygon(new int[]{(int) cx - 8, (int) cx + 8, (int) cx},
            new int[]{(int) (cy - r - 6 * s), (int) (cy - r - 6 * s), (int) (cy - r + 14 * s)}, 3));
        // Reverses the ring's rotation and converts it to degrees. The double modulo keeps
        // negative angles in 0..359. For yaw = PI/2: -(PI/2 - PI) = PI/2, which gives 90°.
        int deg = (int) ((Math.toDegrees(-(ui.g.yaw - Math.PI)) % 360 + 360) % 360);
        ui.textC(g2, deg + "°", cx, cy + r + 60 * s, 40f, Font.PLAIN, Color.WHITE);
        ui.textC(g2, String.format("51°32′ с. ш.  46°00′ в. д.  ·  %.0f, %.0f", ui.g.pos.x, ui.g.pos.z),
            cx, cy + r + 92 * s, 12.5f, Font.PLAIN, new Color(190, 190, 200));
    }

    // ---- ЗВОНКИ ----
    int calling = -1;
    /**
     * Seconds since the current call began; it grows by dt each frame while calling is 0 or more,
     * and starting a call resets it to 0.
     */
    float callT;

    private void calls(Graphics2D g2, Ui ui, float x, float y, float w, float h, float dt) {
        float s = ui.S;
        // The in-call screen returns early, so the contact list is not drawn under it.
        if (calling >= 0) {
            callT += dt;
            g2.setPaint(new GradientPaint(x, y, new Color(0x2A3A4A), x, y + h, new Color(0x0A0E14)));
            g2.fill(new Rectangle2D.Float(x, y, w, h));
            // The avatar hue is index × 0.18, the same formula as the list, so each contact keeps
            // its colour.
            g2.setColor(new Color(Color.HSBtoRGB(calling * 0.18f, .5f, .8f)));
            g2.fill(new Ellipse2D.Float(x + w / 2 - 60 * s, y + 150 * s, 120 * s, 120 * s));
            ui.textC(g2, CONTACTS[calling], x + w / 2, y + 320 * s, 26f, Font.BOLD, Color.WHITE);
            // For the first 3 seconds this shows the ringing text, then the time past that as
            // m:ss. For callT = 75.5: 72 s, shown as 1:12.
            ui.textC(g2, callT < 3 ? "вызов..." : String.format("%d:%02d", (int) (callT - 3) / 60, (int) (callT - 3) % 60),
                x + w / 2, y + 350 * s, 15f, Font.PLAIN, new Color(200, 210, 220));
            if (callT > 3) {
                // The reply changes every 4 seconds and cycles through four entries. For callT =
                // 12: (12 − 3) / 4 = 2, and 2 % 4 = 2, the third reply. Each REPLIES row needs at
                // least four entries.
                String r = REPLIES[calling][(int) (callT - 3) / 4 % 4];
                ui.wrap(g2, "«" + r + "»", x + 40 * s, y + 420 * s, w - 80 * s, 16f, Font.ITALIC, Color.WHITE);
            }
            g2.setColor(new Color(0xE53935));
            g2.fill(new Ellipse2D.Float(x + w / 2 - 36 * s, y + h - 150 * s, 72 * s, 72 * s));
            ui.textC(g2, "✕", x + w / 2, y + h - 104 * s, 26f, Font.BOLD, Color.WHITE);
            if (ui.hit(x + w / 2 - 36 * s, y + h - 150 * s, 72 * s, 72 * s)) {
                ui.clicked = false;
                calling = -1;
            }
            return;
        }
        g2.setColor(new Color(0xF4F6F8));
        g2.fill(new Rectangle2D.Float(x, y, w, h));
        header(g2, ui, x, y, w, "Звонки", new Color(0x1A8A50));
        for (int i = 0; i < CONTACTS.length; i++) {
            // Rows start 124·s below the top and are spaced 70·s apart.
            float py = y + 124 * s + i * 70 * s;
            g2.setColor(new Color(Color.HSBtoRGB(i * 0.18f, .5f, .8f)));
            g2.fill(new Ellipse2D.Float(x + 20 * s, py, 48 * s, 48 * s));
            ui.text(g2, CONTACTS[i], x + 82 * s, py + 30 * s, 15f, Font.BOLD, new Color(30, 30, 30));
            g2.setColor(new Color(0x2FBF71));
            g2.fill(new Ellipse2D.Float(x + w - 64 * s, py + 6 * s, 38 * s, 38 * s));
            if (ui.hit(x + w - 64 * s, py + 6 * s, 38 * s, 38 * s)) {
                ui.clicked = false;
                calling = i;
                callT = 0;
                ui.g.synth.ding();
            }
        }
    }

    // ---- КАМЕРА ----
    private void camera(Graphics2D g2, Ui ui, float x, float y, float w, float h) {
        float s = ui.S;
        g2.setColor(Color.BLACK);
        g2.fill(new Rectangle2D.Float(x, y, w, h));
        if (lastPhoto != null) {
            // Height follows the photo's aspect ratio: a 400×300 photo at iw = 600 gives ih = 450.
            float iw = w - 40 * s, ih = iw * lastPhoto.getHeight() / lastPhoto.getWidth();
            g2.drawImage(lastPhoto, (int) (x + 20 * s), (int) (y + 110 * s), (int) iw, (int) ih, null);
        } else {
            ui.wrap(g2, "Наведи камеру на двор и сделай снимок. Фото сохранится в «Изображения/Vaibik».",
                x + 30 * s, y + 200 * s, w - 60 * s, 16f, Font.PLAIN, Color.WHITE);
        }
        ui.textC(g2, photoMsg, x + w / 2, y + h - 200 * s, 13f, Font.PLAIN, new Color(200, 200, 200));
        // кнопка затвора
        float cx = x + w / 2, cy = y + h - 120 * s;
        g2.setColor(Color.WHITE);
        g2.setStroke(new BasicStroke(4 * s));
        g2.draw(new Ellipse2D.Float(cx - 38 * s, cy - 38 * s, 76 * s, 76 * s));
        // Resets the stroke after the thick ring so later drawing is not affected.
        g2.setStroke(new BasicStroke(1));
        g2.fill(new Ellipse2D.Float(cx - 30 * s, cy - 30 * s, 60 * s, 60 * s));
        if (ui.hit(cx - 38 * s, cy - 38 * s, 76 * s, 76 * s)) {
            ui.clicked = false;
            // The shutter only raises this flag; nothing in this method captures an image.
            ui.g.takePhoto = true;
        }
    }
}
