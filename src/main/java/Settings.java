/**
 * Отвечает за глобальные настройки приложения.
 */
public final class Settings {

    /**
     * Если true, направление ветра постоянно вращается.
     * Отключается, когда скорость снегопада становится больше 12.
     */
    public static boolean windRotating = true;
    
    /**
     * Отвечает за смену направления ветра через случайные
     * промежутки времени.
     */
    public static boolean windAuto = true;
    /**
     * When true, the hourly overlay is drawn and updated each frame; key 9 toggles it.
     */
    public static boolean shading = true;
    /** Текущий экран: 0 - нет, 1 - информация, 2 - параметры, 3 - справка. */
    public static int screen = 0;
    
}
