/**
 * Holds constant Russian string tables: two menu tables whose first element reads as a heading,
 * and a short list of names.
 */
public class MenuText {
    protected static final String[] menuItems = {
        "ГЛАВНОЕ МЕНЮ",
        "", 
        "Новая Игра",
        "Опции",
        "Рекорды",
        "Выход",
    };

    protected static final String[] optionLabels = {
        "ОПЦИИ",
        "Звук ВКЛ",
        "Вибрация ВКЛ",
        "Правила Игры",
        "Об Игре",
        "В Главное Меню"
    };

    protected static final String names[] = {
        "Света",
        "Алиса",
        "Лена",
        "Микс",
        "Тигра"
    };
}
