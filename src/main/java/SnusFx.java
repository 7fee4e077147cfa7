/*
 * Builds a fixed table of 200 stat modifiers, 100 beneficial and 100 harmful, each either timed or
 * one-shot, where multipliers are neutral at 1 and offsets at 0. A static initializer fills GOOD
 * and BAD from the two name tables in matching order. roll picks one card, and desc turns every
 * non-neutral field into a readable summary. The lists are filled once at class load, and no shown
 * code changes them afterwards.
 */
import java.util.ArrayList;
import java.util.Random;

// ═════════════ ЭФФЕКТЫ СНЮСОВ — данные, 200 карт ═════════════
final class SnusFx {
    final String name;       // короткая метка: «Ускорение»
    /**
     * Records which pool the card was built for; roll chooses the pool before the card.
     */
    final boolean good;
    float duration = 20;     // сек (0 = разовый: деньги/лечение)
    float speed = 1f;        // × скорость игрока
    float rate  = 1f;        // × перезарядка/интервал стрельбы
    float spread= 1f;        // × разброс
    float dmg   = 1f;        // × урон
    float jump  = 1f;        // × прыжок/воздух
    float regen = 0f;        // ±зд/сек
    float hpNow = 0f;        // ± разово
    /**
     * desc ignores this field whenever invuln is set.
     */
    float taken = 1f;        // × получаемый урон; 0 = неуязвимость
    float dizzy = 0f;        // крутится экран
    float dark  = 0f;        // темнота в глазах 0..1
    int   money = 0;
    /**
     * Set only on even levels of the good defence group, always together with taken = 0.
     */
    boolean invuln;

    SnusFx(String name, boolean good) { this.name = name; this.good = good; }

    // Пул разыгрывает 1 из 200: сначала знак 50/50, затем 1 из 100 карт этого знака
    static final ArrayList<SnusFx> GOOD = new ArrayList<>();
    /**
     * Each list ends with 100 cards at index g*10+L, because the loop adds one per group and level
     * in order.
     */
    static final ArrayList<SnusFx> BAD  = new ArrayList<>();

    // ─── 10 групп × 10 уровней имён на каждый знак ───
    static final String[][] GOOD_NAMES = {
        {"Ускорение","Ноги-ракеты","Лёгкий шаг","Ветер в спину","Спринтер района",
         "Снежный барс","Турбо-валенки","Олимпиец","Скороход","Реактивный пуховик"},
        {"Твёрдая рука","Снайпер двора","Глаз-алмаз","Меткий снежок","Ледяной прицел",
         "Холодный расчёт","Ястреб","Точка в точку","Без промаха","Орлиный глаз"},
        {"Скорострел","Пулемёт снежков","Быстрые руки","Шквал","Метель из рук",
         "Очередь","Руки-вентилятор","Град","Залп","Ураган"},
        {"Сила Скалы","Удар бровью","Мощь Плюшика","Тяжёлый снежок","Кулак зимы",
         "Пряничная мощь","Крит","Двойной урон","Сокрушитель","Бетон"},
        {"Бодрость","Второе дыхание","Горячий чай внутри","Как новенький","Мандариновый заряд",
         "Батарейка","Перезагрузка","Заплатка","Пластырь","Ожил"},
        {"Регенерация","Мурчание Шлёпы","Тёплые носки","Шарф бабушки","Самолечение",
         "Живучесть","Кот на коленях","Тепло батареи","Домашний уют","Плед"},
        {"Неуязвимость","Броня из снега","Стальной пуховик","Непробиваемый","Щит вайба",
         "Бессмертие на минутку","Танк","Каменная кожа","Ледяная броня","Неубиваемый"},
        {"Удача","Нашёл в кармане","Сдача с пятёрки","Кэшбэк","Премия",
         "Зарплата дворника","Клад в сугробе","Выигрыш в лотерею","Бонус «Вайббанка»","Чаевые"},
        {"Прыгун","Кенгуру","Пружины в валенках","Лунная походка","Батут",
         "Высоко сижу","Кузнечик","Попрыгунчик","Невесомость","Полёт шмеля"},
        {"Вайб 2021","Суперзвезда района","Главный герой","Почти режим бога","Всё и сразу",
         "Идеальный день","Фиолетовая сила","Зимняя сказка","Комбо","Легенда двора"},
    };
    /**
     * Must keep the same 10×10 shape as GOOD_NAMES, since both are indexed with the same g and L;
     * a shorter row would throw during class initialization.
     */
    static final String[][] BAD_NAMES = {
        {"Ватные ноги","Слабость","Улитка","Тяжёлые валенки","Сонный",
         "Ленивец","Как в киселе","Черепаха","Заплетаются ноги","Гололёд в голове"},
        {"Руки дрожат","Косой","Мимо кассы","Кривой прицел","Трясучка",
         "Дрожь","Мазила","Снег в глазах","Слепое пятно","Косоглазие"},
        {"Медленные руки","Заклинило","Перезарядка-вечность","Варежки","Замёрзшие пальцы",
         "Тормоз","Лагает","Пинг 999","Задумался","Залип"},
        {"Хилый снежок","Пушинка","Ватный удар","Слабак","Снежинка вместо снежка",
         "Без сил","Тряпочка","Мягкий","Безвредный","Плюшевый удар"},
        {"Тошнота","Изжога","Икота","Кашель","Головная боль",
         "Укачало","Простуда","Колики","Насморк","Тряхнуло"},
        {"Отравление","Знобит","Температура","Грипп","Озноб",
         "Ломота","Тяжело дышать","Зелёный вид","Мутит","Холодный пот"},
        {"Головокружение","Карусель в голове","Вертолёты","Штормит","Качка",
         "Волчок","Пьяный снег","Земля уходит","Кружится","Мир вертится"},
        {"Темнеет в глазах","Туман","Ночь наступила","Затмение","Чёрные мушки",
         "Пелена","Сумерки","Тоннель","Как в погребе","Свет погас"},
        {"Дырявый карман","Штраф","Комиссия банка","Списание","Обокрали",
         "Минус кэшбэк","Налог на вайб","Рассыпал мелочь","Долг","Потерял кошелёк"},
        {"Хрупкость","Стеклянный","Уязвимость","Мишень","Магнит для мемов",
         "Тонкая кожа","Лёгкая добыча","Нараспашку","Без брони","Двойной урон по тебе"},
    };

    static {
        for (int g = 0; g < 10; g++) for (int L = 0; L < 10; L++) {
            // Maps levels 0..9 onto 0..1 so every group scales linearly, e.g. L=3 gives t≈0.333.
            float t = L / 9f;  // 0..1
            SnusFx f = new SnusFx(GOOD_NAMES[g][L], true);
            // Default lasts 12 s at L=0 and 30 s at L=9; some groups override it below.
            f.duration = 12 + L * 2;
            switch (g) {
                // Speed rises from 1.25 at L=0 to 1.80 at L=9.
                case 0: f.speed = 1.25f + 0.55f*t; break;                       // ускорение
                case 1: f.spread = 0.6f - 0.5f*t; f.dmg = 1.05f + 0.15f*t; break; // точность
                // A rate below 1 shortens the firing interval; L=9 gives 0.35, which desc shows as
                // +186% because 1/0.35≈2.857.
                case 2: f.rate = 0.75f - 0.4f*t; break;                         // скорострельность
                case 3: f.dmg = 1.3f + 1.2f*t; break;                           // сила
                // Duration 0 makes the heal of 20..80 a single instant effect.
                case 4: f.hpNow = 20 + 60*t; f.duration = 0; break;             // бодрость
                case 5: f.regen = 2 + 8*t; break;                               // регенерация
                // Even levels give full immunity with taken 0; odd levels cut damage instead, e.g.
                // L=1 gives taken≈0.467, and these last only 7..15 s.
                case 6: f.invuln = (L % 2 == 0); f.taken = f.invuln?0:0.5f - 0.3f*t; f.duration = 6 + L; break;
                // One-shot payout from 100 at L=0 to 1000 at L=9.
                case 7: f.money = 100 + L*100; f.duration = 0; break;           // удача
                case 8: f.jump = 1.3f + 0.8f*t; f.speed = 1.05f + 0.1f*t; break;// прыгун
                // Combo card touching five fields; at L=0 hpNow is 0, so desc shows no instant
                // heal.
                case 9: f.speed = 1.15f+0.25f*t; f.rate = 0.85f-0.25f*t; f.dmg = 1.15f+0.5f*t; f.regen = 1+3*t; f.hpNow = 10*t; break;
            }
            GOOD.add(f);

            SnusFx b = new SnusFx(BAD_NAMES[g][L], false);
            b.duration = 12 + L * 2;
            switch (g) {
                // Speed drops from 0.75 down to 0.40.
                case 0: b.speed = 0.75f - 0.35f*t; break;           // медлительность
                // Spread grows from 2.5 to 7.5; desc rounds 2.5 up and prints ×3.
                case 1: b.spread = 2.5f + 5*t; break;               // разлёт
                // Interval grows from 1.3; desc shows pct(1/1.3)=pct(0.769) as −23%.
                case 2: b.rate = 1.3f + 1.2f*t; break;              // перезарядка
                case 3: b.dmg = 0.7f - 0.5f*t; break;               // слабость
                // Instant loss of 10..50 health.
                case 4: b.hpNow = -(10 + 40*t); b.duration = 0; break; // тошнота
                case 5: b.regen = -(1 + 3*t); break;                // болезнь
                case 6: b.dizzy = 0.3f + 0.9f*t; break;             // головокружение
                case 7: b.dark = 0.45f + 0.5f*t; break;             // тьма
                // One-shot loss from 100 at L=0 to 730 at L=9.
                case 8: b.money = -(100 + L*70); b.duration = 0; break; // дырявый карман
                case 9: b.taken = 1.3f + 0.9f*t; break;             // хрупкость
            }
            BAD.add(b);
        }
    }
    /**
     * Two draws from r: a 50/50 sign, then a uniform index, so with equal list sizes each card has
     * a 1/200 chance; a seeded Random repeats the same sequence.
     */
    static SnusFx roll(Random r) {
        boolean good = r.nextBoolean();
        return good ? GOOD.get(r.nextInt(GOOD.size())) : BAD.get(r.nextInt(BAD.size()));
    }

    /**
     * Appends parts in a fixed order and joins them with commas; it returns an empty string when
     * every field is neutral.
     */
    String desc() {
        ArrayList<String> p = new ArrayList<>();
        if (speed != 1) p.add("скорость " + pct(speed));
        // rate scales the interval, so its inverse is reported as the change in firing speed.
        if (rate  != 1) p.add("стрельба " + pct(1/rate));
        // Values below 1 get no number, and larger ones are rounded to a whole multiplier.
        if (spread != 1) p.add(spread < 1 ? "меткость выше" : "разброс ×" + Math.round(spread));
        if (dmg   != 1) p.add("урон " + pct(dmg));
        if (jump  != 1) p.add("прыжок " + pct(jump));
        if (regen > 0) p.add("+" + Math.round(regen) + " здоровья/с");
        if (regen < 0) p.add(Math.round(regen) + " здоровья/с");
        if (hpNow > 0) p.add("+" + Math.round(hpNow) + " здоровья");
        if (hpNow < 0) p.add(Math.round(hpNow) + " здоровья");
        // Immunity replaces the taken percentage, which would otherwise read −100%.
        if (invuln) p.add("мемы не наносят урон");
        else if (taken != 1) p.add("получаешь урон " + pct(taken));
        if (money > 0) p.add("+" + money + " ₽");
        if (money < 0) p.add(money + " ₽");
        if (dizzy > 0) p.add("кружится голова");
        if (dark > 0) p.add("темнеет в глазах");
        return String.join(", ", p);
    }
    /**
     * Converts a multiplier to a signed percent, e.g. 1.25 gives "+25%" and 0.4 gives "−60%",
     * using the Unicode minus sign; exactly 1 gives "+0%".
     */
    static String pct(float mult) {
        int v = Math.round((mult - 1) * 100);
        return (v >= 0 ? "+" : "\u2212") + Math.abs(v) + "%";
    }
}
