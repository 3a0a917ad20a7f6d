package club.melrobex.app;

/**
 * Предоставляет некоторые константы времени компиляции приложения
 */
public final class BuildConfig {

    /**
     * Код билда
     */
    public static final int VERSION_CODE = 41;

    /**
     * Тип сборки
     */
    public static final String BUILD_TYPE = "release";

    /**
     * Режим отладки
     */
    public static final boolean DEBUG = false;
    
    /**
     * ID приложения
     */
    public static final String APPLICATION_ID = "club.melrobex.app";
    
    /**
     * Имя текущего flavor'а
     */
    public static final String FLAVOR = "melrobex";
    
    /**
     * Версия приложения
     */
    public static final String VERSION_NAME = "1.2.1";
    
    /**
     * Суффикс User-Agent приложения
     */
    public static final String UA_SUFFIX = "MelroBexApp";
}
