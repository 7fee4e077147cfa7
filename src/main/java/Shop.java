/*
 * Holds a fixed static catalog of store goods and a separate kiosk menu, plus per-instance player
 * state: money, a cart, a bag of owned items, a purchase log and quest flags. Products are found
 * by id through byId, where ids below 1000 are positions in ALL and ids from 1000 are kiosk
 * positions offset by 1000. Buying moves counts from the cart into the bag through checkout, or
 * straight into the bag through buyNow, and use consumes bag items and sets flags. updateQuests
 * reads the bag and those flags to mark quests, so it sees a purchase or use only when called
 * afterwards.
 */
import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Каталог, корзина и инвентарь тулки.
 */
final class Shop {
    enum Shape { BOX, BOTTLE, ROUND, PACK, JAR, BAG }

    /**
     * Immutable catalog entry; id must equal its position in ALL, or 1000 plus its position in
     * KIOSK, for byId to find it.
     */
    static final class Product {
        final int id; final String name; final int price; final String cat;
        final Color color; final Shape shape; final String emoji; final boolean edible;
        Product(int id, String n, int p, String c, int rgb, Shape s, String e, boolean ed) {
            // new Color(int) reads only the low 24 bits as RGB and makes an opaque color.
            this.id=id; name=n; price=p; cat=c; color=new Color(rgb); shape=s; emoji=e; edible=ed;
        }
    }

    /**
     * p takes an index into this array, so the category argument must be within 0..7 or the static
     * block throws.
     */
    static final String[] CATS = {"Пряники и сладкое","Молочное","Хлеб и выпечка","Напитки",
            "Фрукты","Бакалея","Для котиков","Хозтовары"};

    static final ArrayList<Product> ALL = new ArrayList<>();
    static final ArrayList<Product> KIOSK = new ArrayList<>();
    /**
     * Index of the item added after all shelf goods, set once in the static block; its category "У
     * кассы" is not in CATS, so inCat never returns it.
     */
    static int SNUS;

    private static void p(String n, int pr, int cat, int rgb, Shape s, String e, boolean ed){
        // Using ALL.size() as the id keeps id equal to list position, e.g. the first call gives id
        // 0 and the eleventh gives id 10.
        ALL.add(new Product(ALL.size(), n, pr, CATS[cat], rgb, s, e, ed));
    }

    static {
        // витрина универсама
        p("Пряник тульский классический",89,0,9063198,Shape.PACK,"пряник",true);
        // Ids 0..4 are the five Tula gingerbreads that hasAny(0,4) and use(id<=4) rely on, so
        // inserting items before this block shifts those checks.
        p("Пряник тульский с повидлом",119,0,7156756,Shape.PACK,"пряник",true);
        p("Пряник тульский медовый",99,0,13075246,Shape.PACK,"пряник",true);
        p("Пряник тульский сувенирный",349,0,5909008,Shape.BOX,"пряник",true);
        p("Пряники мини «Тульские»",59,0,11035690,Shape.BAG,"пряник",true);
        p("Шоколад молочный «Снежок»",79,0,3105737,Shape.PACK,"шоколад",true);
        p("Конфеты «Мишка на снегу»",249,0,2984526,Shape.BOX,"конфеты",true);
        p("Зефир ванильный",109,0,15907028,Shape.BOX,"зефир",true);
        p("Мармелад жевательный",69,0,14698575,Shape.BAG,"мармелад",true);
        p("Сушки с маком",45,0,14264411,Shape.BAG,"сушки",true);

        // Gets id 10, the id tested by has(10) and use for the milk quest.
        p("Молоко 2,5% «Волжское»",79,1,4099800,Shape.BOTTLE,"молоко",true);
        p("Кефир 1%",69,1,4174442,Shape.BOTTLE,"кефир",true);
        p("Сметана 20%",89,1,15328211,Shape.JAR,"сметана",true);
        p("Творог 5%",119,1,8038112,Shape.PACK,"творог",true);
        p("Сырок глазированный",39,1,4926748,Shape.PACK,"сырок",true);
        p("Сыр «Российский»",299,1,15911244,Shape.BOX,"сыр",true);

        p("Батон нарезной",45,2,14132063,Shape.BAG,"батон",true);
        p("Хлеб бородинский",55,2,3875350,Shape.BAG,"хлеб",true);
        p("Багет французский",59,2,14725233,Shape.BAG,"багет",true);
        p("Булочка с маком",35,2,13208394,Shape.BAG,"булка",true);

        p("Лимонад «Тархун»",69,3,3067754,Shape.BOTTLE,"тархун",true);
        p("Вайб-кола 1,5 л",79,3,10170623,Shape.BOTTLE,"кола",true);
        p("Сок яблочный",109,3,15778620,Shape.BOX,"сок",true);
        p("Квас «Саратовский»",89,3,7027226,Shape.BOTTLE,"квас",true);
        p("Вода питьевая",35,3,10474485,Shape.BOTTLE,"вода",true);
        p("Чай чёрный",129,3,8003102,Shape.BOX,"чай",true);
        p("Кофе молотый",349,3,2824722,Shape.PACK,"кофе",true);

        // Gets id 27, the id tested for the tangerine quest.
        p("Мандарины, 1 кг",159,4,16747039,Shape.ROUND,"мандарины",true);
        p("Яблоки, 1 кг",99,4,14168111,Shape.ROUND,"яблоки",true);
        p("Бананы, 1 кг",89,4,16044095,Shape.ROUND,"бананы",true);
        p("Хурма, 1 кг",179,4,15760154,Shape.ROUND,"хурма",true);

        p("Гречка ядрица",89,5,9132587,Shape.PACK,"гречка",true);
        p("Пельмени «Домашние»",279,5,2777796,Shape.PACK,"пельмени",true);
        p("Лапша быстрого приготовления",49,5,14170666,Shape.PACK,"лапша",true);
        p("Горошек зелёный",79,5,4037181,Shape.JAR,"горошек",true);
        p("Майонез «Провансаль»",119,5,15985346,Shape.JAR,"майонез",true);
        p("Оливки чёрные",149,5,1842204,Shape.JAR,"оливки",true);

        // Gets id 37, which use treats as cat food.
        p("Корм «Шлёпа Премиум»",199,6,10170623,Shape.BAG,"корм",false);
        p("Вкусняшки для кота",89,6,16736162,Shape.PACK,"вкусняшки",false);
        p("Мышка-игрушка",149,6,9079450,Shape.BOX,"мышка",false);
        p("Наполнитель для лотка",299,6,6271912,Shape.BAG,"лоток",false);

        p("Туалетная бумага «Подтёрочка»",149,7,16777215,Shape.PACK,"бумага",false);
        p("Салфетки бумажные",49,7,16238816,Shape.PACK,"салфетки",false);
        p("Мыло детское",59,7,12575743,Shape.BOX,"мыло",false);
        // Gets id 44, which use answers with the garland message.
        p("Гирлянда фиолетовая",499,7,8072447,Shape.BOX,"гирлянда",false);
        p("Свечи новогодние",129,7,13772860,Shape.BOX,"свечи",false);

        // Read before adding, so SNUS equals the new item's index, 46 here.
        SNUS = ALL.size();
        ALL.add(new Product(SNUS, "Снюс «Ледяной вайб»", 300, "У кассы",
                2056074, Shape.ROUND, "снюс", false));

        // киоск
        String[][] kiosk = {
                {"Шаурма классическая","199"},{"Шаурма сырная","229"},
                {"Шаурма в лаваше XXL","289"},{"Самса с курицей","89"},
                {"Хачапури","149"},{"Чай с лимоном","40"},{"Кофе 3в1","45"}
        };
        // Kiosk ids run 1000..1006 in array order; the first three are the shawarma items that
        // use(1000..1002) counts.
        for (String[] k : kiosk)
            KIOSK.add(new Product(1000+KIOSK.size(), k[0], Integer.parseInt(k[1]), "Шаурма",
                    15246141, Shape.BOX, "шаурма", true));
    }

    /**
     * Any id of 1000 or more goes to KIOSK, e.g. 1003 gives KIOSK index 3; an id outside either
     * list throws IndexOutOfBoundsException.
     */
    static Product byId(int id){ return id>=1000 ? KIOSK.get(id-1000) : ALL.get(id); }

    /**
     * Returns a new list in catalog order; an unknown category gives an empty list.
     */
    static List<Product> inCat(String c){
        ArrayList<Product> r = new ArrayList<>();
        for (Product p : ALL) if (p.cat.equals(c)) r.add(p);
        return r;
    }

    // ======== состояние игрока ========

    int money = 1500;

    /**
     * Maps product id to count; iteration follows the order ids were first added.
     */
    final LinkedHashMap<Integer,Integer> cart = new LinkedHashMap<>();
    final LinkedHashMap<Integer,Integer> bag = new LinkedHashMap<>();
    final ArrayList<String> history = new ArrayList<>();

    /**
     * Sums price times count, e.g. two of id 0 (89) and one of id 10 (79) gives 257.
     */
    int cartTotal(){ int s=0; for (Map.Entry<Integer,Integer> e : cart.entrySet()) s += byId(e.getKey()).price*e.getValue(); return s; }
    int cartCount(){ int s=0; for (int v : cart.values()) s+=v; return s; }

    void addCart(Product p){ cart.merge(p.id, 1, Integer::sum); }
    /**
     * Returning null from the remapping removes the key, so a count never stays at zero; a product
     * not in the cart is ignored.
     */
    void removeCart(Product p){ cart.computeIfPresent(p.id, (k,v)-> v>1 ? v-1 : null); }

    /** @return null если покупка прошла */
    String checkout(String from){
        int total = cartTotal();
        // An empty cart totals 0 and is refused before any money changes.
        if (total == 0) return "Корзина пуста";
        // The check is strict, so a total equal to money is allowed: 1500 against 1500 leaves 0.
        if (total > money) return "Недостаточно денег: нужно " + total + " ₽";
        money -= total;
        for (Map.Entry<Integer,Integer> e : cart.entrySet()) bag.merge(e.getKey(), e.getValue(), Integer::sum);
        // Inserting at index 0 keeps the newest entry first; cartCount must run here, before the
        // cart is cleared.
        history.add(0, "−"+total+" ₽ · " + from + " · " + cartCount() + " шт.");
        cart.clear();
        return null;
    }

    /**
     * Skips the cart entirely and adds one unit to the bag; returns an error text or null on
     * success.
     */
    String buyNow(Product p, String from){
        if (p.price > money) return "Недостаточно денег";
        money -= p.price;
        bag.merge(p.id, 1, Integer::sum);
        history.add(0, "−"+p.price+" ₽ · " + from + " · " + p.name);
        return null;
    }

    /**
     * No limit or sign check, so a negative amount lowers money.
     */
    void earn(int amount, String from){
        money += amount;
        history.add(0, "+"+amount+" ₽ · " + from);
    }

    boolean has(int id){ return bag.getOrDefault(id,0) > 0; }
    /**
     * Both bounds are inclusive, so hasAny(0,4) checks ids 0 through 4.
     */
    boolean hasAny(int a, int b){ for (int i=a;i<=b;i++) if (has(i)) return true; return false; }

    // ======== квесты ========

    static final class Quest {
        final String text; boolean done;
        Quest(String t){ text=t; }
    }

    final ArrayList<Quest> quests = new ArrayList<>();

    boolean ateShawarma, postedVideo;

    /**
     * Quests are stored in a fixed order that updateQuests matches by index, so adding or
     * reordering one here needs the same change to its done array.
     */
    private void addQuest(String q){ quests.add(new Quest(q)); }
    {
        addQuest("Купить тульский пряник в «Подтёрочке»");
        addQuest("Купить молоко «Волжское»");
        addQuest("Купить мандарины к Новому году");
        addQuest("Погладить Шлёпу во дворе");
        addQuest("Покормить Шлёпу кормом «Шлёпа Премиум»");
        addQuest("Съесть шаурму у ларька");
        addQuest("Выложить видео в ВайбТок");
        addQuest("Покататься на катке в парке");
        addQuest("Обнять Плюшика");
        addQuest("Покачаться на качелях или карусели");
        addQuest("Подняться на лифте домой, в квартиру 17");
        addQuest("Встретить Скалу во дворе");
        addQuest("Пройти VaibCraft на компьютере");
        addQuest("Найти 10 вайб-кристаллов по району");
    }

    /** Отмечает выполненные квесты и возвращает тексты только что выполненных. */
    List<String> updateQuests(){
        // флаги сопоставлены с порядком квестов в списке
        boolean[] done = {
                hasAny(0,4) || ateGinger,       // пряник
                has(10) || drankMilk,           // молоко
                has(27) || ateMandarin,         // мандарины
                pettedFloppa, fedFloppa, ateShawarma, postedVideo,
                skated, huggedPlush, rodePlayground, wasHome, metRock, wonCraft, crystals>=10,
        };
        List<String> newly = new ArrayList<>();
        // Only quests not already done are reported, so each text is returned once across calls.
        for (int i=0;i<quests.size();i++) if (done[i] && !quests.get(i).done){
            quests.get(i).done = true; newly.add(quests.get(i).text);
        }
        return newly;
    }

    // дополнительные флаги вне сумки
    boolean ateGinger, drankMilk, ateMandarin, pettedFloppa, fedFloppa, skated;
    boolean huggedPlush, rodePlayground, wasHome, metRock, wonCraft;
    /**
     * Counts crystals found; the quest needs at least 10.
     */
    int crystals;

    /** Использовать предмет из сумки. */
    String use(int id){
        Product p = byId(id);
        // A missing id counts as 0, so using an item not owned returns null with no change.
        int have = bag.getOrDefault(id,0);
        if (have<=0) return null;
        // Cat food returns before the count is decremented, so it stays in the bag.
        if (id==37) return "Корм для Шлёпы: подойди к любому Шлёпе и нажми E";
        // Removes the key at the last unit so the bag never holds a zero count.
        if (have==1) bag.remove(id); else bag.put(id, have-1);
        if (id<=4) ateGinger = true;
        if (id==10) drankMilk = true;
        if (id==27) ateMandarin = true;
        if (id>=1000 && id<=1002) ateShawarma = true;
        if (id==37) return "Шлёпа хрустит кормом «Шлёпа Премиум». Мурр!";
        if (id==44) return "Фиолетовая гирлянда повешена. Вайб +100";
        if (!p.edible) return "Использовано: " + p.name;
        String[] r = {"Ням! ","Вкуснотища: ","Шлёпа доволен: ","Хрум-хрум: "};
        // Edible items get one of four prefixes picked at random, e.g. a random value of 0.6 gives
        // index 2.
        return r[(int)(Math.random()*r.length)] + p.name;
    }
}
