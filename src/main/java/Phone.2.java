/*
 * Builds a reproducible in-memory feed of up to 1000 short videos. The constructor adds eight
 * hand-written entries, then 26 rows from a table, then captions assembled from phrase and noun
 * pools until the feed reaches 1000 or the attempt budget runs out. Finally it shuffles every
 * entry except the first. One Random seeded with 77 drives the table stats, the generated entries
 * and the shuffle in a fixed order, so the feed comes out identical on every run. Video is the
 * mutable per-item record that the rest of the program reads and updates.
 */
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Random;

// Short-video feed: the video model and the seeded sample entries that fill it.
final class Phone {
    /**
     * Mutable and ordered. After construction, index 0 always holds the first hand-written video,
     * because the shuffle skips it.
     */
    final ArrayList<Video> feed = new ArrayList<>();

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

    /**
     * Mutable state for one feed item. The display flags and cached image live next to the fixed
     * metadata.
     */
    static final class Video {
        String author;
        String caption;
        String music;
        int likes;
        int comments;
        int scene;
        /**
         * Starts false for every video.
         */
        boolean liked;
        /**
         * Null after construction; nothing in this class assigns it.
         */
        BufferedImage shot;
        long seed;

        Video(String author, String caption, String music, int likes, int comments, int scene) {
            this.author = author;
            this.caption = caption;
            this.music = music;
            this.likes = likes;
            this.comments = comments;
            this.scene = scene;
            // Default seed derived from the scene, e.g. scene 3 gives 231. The table rows and
            // generated videos overwrite it with a random long.
            seed = scene * 77L;
        }
    }
}
