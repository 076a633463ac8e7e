/*
 * Translates fixed Portuguese UI text into English or Spanish, and checks that the game's language
 * data files are on disk. The translation table is filled once in the static initializer, keyed by
 * the exact Portuguese string. translate then looks the text up using the shared volatile language
 * selector. The file helpers resolve path segments without regard to letter case, and
 * hasLanguageFiles chains them. saveLanguage writes a chosen code into a RegistryFile only when it
 * differs from the stored value.
 */
package unnamed;

import java.util.HashMap;
import java.util.Locale;

/** Traduções de UI simples, sem trocar os textos hardcoded. */
public abstract class Localizer {
    /** 0 = pt-BR, 1 = inglês, 2 = espanhol. */
    public volatile static int language;
    /**
     * Maps each Portuguese string to a two-slot array, English at index 0 and Spanish at index 1,
     * so a language code n reads slot n - 1. The initial capacity of 256 with HashMap's default
     * 0.75 load factor gives a resize threshold of 192, above the 112 entries added below, so the
     * static fill never rehashes.
     */
    public static final HashMap<String, String[]> translations = new HashMap<String, String[]>(256);

    static {
        // Keys are matched exactly, including case, spacing and punctuation. A later
        // addTranslation with the same Portuguese key replaces the earlier array, because
        // HashMap.put overwrites.
        addTranslation("Versão ", "Version ", "Versión ");
        addTranslation("Conferindo o servidor", "Checking the server", "Comprobando el servidor");
        addTranslation("PRÓXIMO EVENTO", "NEXT EVENT", "PRÓXIMO EVENTO");
        addTranslation("NOTAS DE ATUALIZAÇÃO", "UPDATE NOTES", "NOTAS DE ACTUALIZACIÓN");
        addTranslation("Criar conta", "Create account", "Crear cuenta");
        addTranslation("Site", "Website", "Web");
        addTranslation("Conferindo os arquivos do jogo", "Checking the game files", "Comprobando los archivos del juego");
        addTranslation("CONFERINDO", "CHECKING", "COMPROBANDO");
        addTranslation("Configurações", "Settings", "Ajustes");
        addTranslation("Servidor online", "Server online", "Servidor online");
        // Fragments keep their leading space, so they match only text carrying that same space; "
        // jogador" and " jogadores" are separate keys with no plural logic.
        addTranslation(" jogador", " player", " jugador");
        addTranslation(" jogadores", " players", " jugadores");
        addTranslation("Servidor offline", "Server offline", "Servidor offline");
        addTranslation("Carregando as notas...", "Loading the notes...", "Cargando las notas...");
        addTranslation("Não foi possível carregar as notas agora.", "Could not load the notes right now.", "No se pudieron cargar las notas ahora.");
        addTranslation("Ler →", "Read →", "Leer →");
        addTranslation("começando agora", "starting now", "empezando ahora");
        addTranslation("em ", "in ", "en ");
        addTranslation("JOGAR", "PLAY", "JUGAR");
        addTranslation("BAIXANDO ", "DOWNLOADING ", "DESCARGANDO ");
        addTranslation("BAIXAR ", "DOWNLOAD ", "DESCARGAR ");
        addTranslation("Atualizar o app (", "Update the app (", "Actualizar la app (");
        addTranslation("Atualizar na Play Store (", "Update on the Play Store (", "Actualizar en la Play Store (");
        addTranslation("ATUALIZAR NA LOJA", "UPDATE IN THE STORE", "ACTUALIZAR EN LA TIENDA");
        addTranslation("ATUALIZAR O APP", "UPDATE THE APP", "ACTUALIZAR LA APP");
        addTranslation("ABRIR O SITE", "OPEN THE WEBSITE", "ABRIR LA WEB");
        addTranslation("INSTALAR", "INSTALL", "INSTALAR");
        addTranslation("TENTAR DE NOVO", "TRY AGAIN", "REINTENTAR");
        // The leading space and open parenthesis are part of the key, so " (código " and "código"
        // would be looked up independently.
        addTranslation(" (código ", " (code ", " (código ");
        addTranslation("  ·  dados conferidos em ", "  ·  data checked on ", "  ·  datos comprobados el ");
        addTranslation("Atualizar o app", "Update the app", "Actualizar la app");
        addTranslation("Para atualizar, permita que o WelriFen instale atualizações. Depois volte aqui e toque em INSTALAR.", "To update, allow Nebula to install updates. Then come back here and tap INSTALL.", "Para actualizar, permite que Nebula instale actualizaciones. Luego vuelve aquí y toca INSTALAR.");
        addTranslation("Permitir", "Allow", "Permitir");
        addTranslation("Novidades da versão ", "What's new in version ", "Novedades de la versión ");
        addTranslation("Fechar", "Close", "Cerrar");
        addTranslation("Agora não", "Not now", "Ahora no");
        addTranslation("Este aplicativo não é o oficial do WelriFen. Baixe o WelriFen pela Play Store.", "This app is not the official Nebula app. Download Nebula from the Play Store.", "Esta aplicación no es la oficial de Nebula. Descarga Nebula en la Play Store.");
        addTranslation("Este aplicativo não é o oficial do WelriFen. Baixe o WelriFen pelo site oficial ou pela Play Store.", "This app is not the official Nebula app. Download Nebula from the official website or the Play Store.", "Esta aplicación no es la oficial de Nebula. Descarga Nebula en el sitio oficial o en la Play Store.");
        addTranslation("Abrir o site", "Open the website", "Abrir la web");
        addTranslation("App não oficial", "Unofficial app", "App no oficial");
        addTranslation("Esta nota não tem texto.", "This note has no text.", "Esta nota no tiene texto.");
        addTranslation("Abra no site para ler a nota completa.", "Open it on the website to read the full note.", "Ábrela en la web para leer la nota completa.");
        addTranslation("Ler no site", "Read on the website", "Leer en la web");
        addTranslation("Som (efeitos)", "Sound (effects)", "Sonido (efectos)");
        addTranslation("Música", "Music", "Música");
        addTranslation("Volume", "Volume", "Volumen");
        addTranslation("Perguntar antes de baixar pela rede móvel (acima de 20 MB)", "Ask before downloading on mobile data (over 20 MB)", "Preguntar antes de descargar con datos móviles (más de 20 MB)");
        addTranslation("  ·  APK leve", "  ·  light APK", "  ·  APK ligero");
        addTranslation("Conferir todos os arquivos", "Check all files", "Comprobar todos los archivos");
        addTranslation("Pronto", "Done", "Listo");
        addTranslation("Idioma", "Language", "Idioma");
        addTranslation("O jogo fica em português até a atualização deste idioma chegar.", "The game stays in Portuguese until this language's update arrives.", "El juego sigue en portugués hasta que llegue la actualización de este idioma.");
        addTranslation("Pouco espaço: libere ", "Low storage: free up ", "Poco espacio: libera ");
        addTranslation(" para atualizar o app.", " to update the app.", " para actualizar la app.");
        addTranslation("Baixando a versão nova do app (", "Downloading the new app version (", "Descargando la nueva versión de la app (");
        addTranslation("O app novo veio errado. Toque para baixar de novo.", "The new app arrived corrupted. Tap to download it again.", "La app nueva llegó mal. Toca para descargarla de nuevo.");
        addTranslation("Sem internet para baixar o app novo.", "No internet to download the new app.", "Sin internet para descargar la app nueva.");
        addTranslation("O app baixado não é o oficial do WelriFen e foi apagado (", "The downloaded app is not the official Nebula app and was deleted (", "La app descargada no es la oficial de Nebula y fue borrada (");
        addTranslation("Versão nova do app (", "New app version (", "Nueva versión de la app (");
        addTranslation(") pronta. Toque em INSTALAR.", ") ready. Tap INSTALL.", ") lista. Toca INSTALAR.");
        addTranslation("Não deu para atualizar o app agora. Toque para tentar de novo.", "Could not update the app now. Tap to try again.", "No se pudo actualizar la app ahora. Toca para reintentar.");
        addTranslation("arquivo ilegível", "unreadable file", "archivo ilegible");
        addTranslation("outro pacote", "another package", "otro paquete");
        // Lowercase "versão " is a different key from "Versão " in the first entry, because
        // lookups are case-sensitive.
        addTranslation("versão ", "version ", "versión ");
        addTranslation("sem certificado", "no certificate", "sin certificado");
        addTranslation("chave diferente da do app instalado", "key differs from the installed app", "clave distinta de la app instalada");
        addTranslation("chave diferente da do canal", "key differs from the channel", "clave distinta del canal");
        addTranslation(" de ", " of ", " de ");
        addTranslation(" · falta ", " · ETA ", " · faltan ");
        addTranslation("Algo deu errado ao conferir os arquivos. Toque para tentar de novo.", "Something went wrong while checking the files. Tap to try again.", "Algo salió mal al comprobar los archivos. Toca para reintentar.");
        addTranslation("). Toque para atualizar.", "). Tap to update.", "). Toca para actualizar.");
        addTranslation("Este app está desatualizado. Atualize o app pela Google Play.", "This app is outdated. Update it on Google Play.", "Esta app está desactualizada. Actualízala en Google Play.");
        addTranslation("Este app está desatualizado. Baixe a versão nova pelo site welrifen.net.", "This app is outdated. Download the new version at nebula.example.", "Esta app está desactualizada. Descarga la nueva versión en nebula.example.");
        addTranslation("Sem conexão com o site. Jogando com os dados conferidos em ", "No connection to the website. Playing with the data checked on ", "Sin conexión con la web. Jugando con los datos comprobados el ");
        addTranslation("Sem internet. Na 1ª vez o jogo é baixado: conecte e toque em TENTAR DE NOVO.", "No internet. The first time, the game is downloaded: connect and tap TRY AGAIN.", "Sin internet. La primera vez se descarga el juego: conéctate y toca REINTENTAR.");
        addTranslation("O download do jogo ainda não está disponível. Tente mais tarde.", "The game download is not available yet. Try again later.", "La descarga del juego aún no está disponible. Inténtalo más tarde.");
        addTranslation("Não deu para baixar a lista de arquivos do jogo. Toque para tentar de novo.", "Could not download the game's file list. Tap to try again.", "No se pudo descargar la lista de archivos del juego. Toca para reintentar.");
        addTranslation("Sem internet. A última atualização não terminou: conecte e toque para tentar de novo.", "No internet. The last update did not finish: connect and tap to try again.", "Sin internet. La última actualización no terminó: conéctate y toca para reintentar.");
        addTranslation("Conferindo todos os arquivos (", "Checking all files (", "Comprobando todos los archivos (");
        addTranslation("O jogo tem ", "The game is ", "El juego tiene ");
        addTranslation("Atualização de ", "Update of ", "Actualización de ");
        addTranslation(" MB. Você está na rede móvel.", " MB. You are on mobile data.", " MB. Estás con datos móviles.");
        addTranslation("Baixando o jogo (1ª vez)", "Downloading the game (first time)", "Descargando el juego (primera vez)");
        addTranslation("Preparando os dados do jogo (só na 1ª vez)", "Preparing the game data (first time only)", "Preparando los datos del juego (solo la primera vez)");
        addTranslation("Preparando os dados do jogo", "Preparing the game data", "Preparando los datos del juego");
        addTranslation("Baixando os dados do jogo", "Downloading the game data", "Descargando los datos del juego");
        addTranslation("Sem internet. Toque para tentar de novo.", "No internet. Tap to try again.", "Sin internet. Toca para reintentar.");
        addTranslation("Conferindo os arquivos novos", "Checking the new files", "Comprobando los archivos nuevos");
        addTranslation("Um arquivo não ficou certo; toque para tentar de novo.", "A file did not come out right; tap to try again.", "Un archivo no quedó bien; toca para reintentar.");
        addTranslation("Um arquivo da atualização foi recusado. Toque para tentar de novo.", "An update file was refused. Tap to try again.", "Un archivo de la actualización fue rechazado. Toca para reintentar.");
        addTranslation("Um arquivo veio errado; vamos baixar de novo. Toque em TENTAR DE NOVO.", "A file arrived corrupted; we will download it again. Tap TRY AGAIN.", "Un archivo llegó mal; lo descargaremos de nuevo. Toca REINTENTAR.");
        addTranslation("Tudo em dia. Bom jogo!", "All up to date. Have a good game!", "Todo al día. ¡Buen juego!");
        addTranslation("Interrompido.", "Interrupted.", "Interrumpido.");
        addTranslation("O servidor de atualização não entregou um arquivo. Toque para tentar de novo.", "The update server did not deliver a file. Tap to try again.", "El servidor de actualización no entregó un archivo. Toca para reintentar.");
        addTranslation("Um arquivo do jogo veio errado; vamos baixar de novo. Toque em TENTAR DE NOVO.", "A game file arrived corrupted; we will download it again. Tap TRY AGAIN.", "Un archivo del juego llegó mal; lo descargaremos de nuevo. Toca REINTENTAR.");
        addTranslation("O servidor de download não entregou o jogo. Toque para tentar de novo.", "The download server did not deliver the game. Tap to try again.", "El servidor de descarga no entregó el juego. Toca para reintentar.");
        addTranslation("Sem internet. O download continua de onde parou: toque para tentar de novo.", "No internet. The download resumes where it stopped: tap to try again.", "Sin internet. La descarga sigue donde se detuvo: toca para reintentar.");
        addTranslation("Abrir no navegador?", "Open in the browser?", "¿Abrir en el navegador?");
        // The trailing newline is part of the key, so only text ending in "\n" with this exact
        // spelling is translated.
        addTranslation("O jogo vai para o segundo plano e a conexao pode cair.\n", "The game goes to the background and the connection may drop.\n", "El juego pasa a segundo plano y la conexión puede caerse.\n");
        addTranslation("Ficar no jogo", "Stay in the game", "Quedarse en el juego");
        addTranslation("Abrir", "Open", "Abrir");
        addTranslation("Texto", "Text", "Texto");
        addTranslation("Conta", "Account", "Cuenta");
        addTranslation("Senha", "Password", "Contraseña");
        addTranslation("Nome", "Name", "Nombre");
        addTranslation("sua conta", "your account", "tu cuenta");
        addTranslation("sua senha", "your password", "tu contraseña");
        addTranslation("nome do personagem", "character name", "nombre del personaje");
        addTranslation("sua mensagem", "your message", "tu mensaje");
        addTranslation("Próximo", "Next", "Siguiente");
        addTranslation("Entrar", "Log in", "Entrar");
        addTranslation("Enviar", "Send", "Enviar");
    }

    /** Procura o arquivo pelo nome, ignorando maiúsculas e minúsculas. */
    public static java.io.File findFileIgnoreCase(java.io.File parent, String name) {
        // A null parent returns null, which lets hasLanguageFiles nest calls without checking each
        // level.
        if (parent == null) {
            return null;
        }
        // The exact name is tried first, so a name that already exists as written costs no
        // directory listing.
        java.io.File exact = new java.io.File(parent, name);
        if (exact.exists()) {
            return exact;
        }
        // File.list returns null when parent is not a directory or cannot be read; that case falls
        // through to return null.
        String[] entries = parent.list();
        if (entries != null) {
            for (String entry : entries) {
                // The first case-insensitive match in listing order wins. If two entries differ
                // only by case, which one is returned depends on the order File.list gives, and
                // File.list does not guarantee any order.
                if (entry.equalsIgnoreCase(name)) {
                    return new java.io.File(parent, entry);
                }
            }
        }
        return null;
    }

    /**
     * Stores the code under "MD_MobIdioma" but never touches the language field, which must be set
     * separately for translate and currentLocale to change.
     */
    public static void saveLanguage(RegistryFile registry, int code) throws java.io.IOException {
        // Locking on the registry object makes the read, set and save one step with respect to
        // other code that synchronizes on the same instance.
        synchronized (registry) {
            // -1 is passed as the second argument to getConfigInt. When the stored value already
            // equals code, setConfigInt and save are both skipped. Any IOException from save
            // propagates to the caller.
            if (registry.getConfigInt("MD_MobIdioma", -1) != code) {
                registry.setConfigInt("MD_MobIdioma", code);
                registry.save();
            }
        }
    }

    /**
     * language is read twice, and any value other than 1 or 2, including 0, gives pt-BR.
     */
    public static Locale currentLocale() {
        if (language == 1) {
            return Locale.US;
        }
        if (language == 2) {
            // Spanish is built as a fresh Locale on each call; English reuses the constant
            // Locale.US.
            return new Locale("es", "ES");
        }
        return new Locale("pt", "BR");
    }

    /**
     * The English and Spanish strings are stored as given. A null or empty slot is tolerated
     * later, because translate then falls back to the Portuguese key.
     */
    public static void addTranslation(String portuguese, String english, String spanish) {
        translations.put(portuguese, new String[]{english, spanish});
    }

    public static String translate(String text) {
        // Null input and language 0 both return the argument as is, without a map lookup, so
        // Portuguese is the identity case. language is read once, so a switch from another
        // thread cannot change it between this check and the index below.
        int lang = language;
        if ((text == null) || (lang == 0)) {
            return text;
        }
        // Text with no entry, such as a name built at run time, comes back unchanged.
        String[] localized = translations.get(text);
        if (localized == null) {
            return text;
        }
        // lang must be 1 or 2 at this point, since the array has only two slots. For example,
        // translate("JOGAR") gives localized = {"PLAY", "JUGAR"}. With language 1 that returns
        // "PLAY", and with language 2 it returns "JUGAR".
        String result = localized[lang - 1];
        // An empty or null translation falls back to the original Portuguese text, so a blank slot
        // never blanks the UI.
        return ((result == null) || result.isEmpty()) ? text : result;
    }

    /** Confere se os arquivos de texto do idioma existem em Data/Local. */
    public static boolean hasLanguageFiles(java.io.File base, int language) {
        // Portuguese needs no extra files, so code 0 returns true without touching the disk. This
        // parameter shadows the static language field.
        if (language == 0) {
            return true;
        }
        // Only 1 selects "Eng"; every other nonzero value, 2 included, selects "Spn".
        String suffix = (language == 1) ? "Eng" : "Spn";
        // Each segment is resolved with findFileIgnoreCase, so a missing level yields null, and
        // the null then carries through the outer calls. For language 1, this resolves
        // base/Data/Local/Eng with each name matched case-insensitively.
        java.io.File directory = findFileIgnoreCase(findFileIgnoreCase(findFileIgnoreCase(base, "Data"), "Local"), suffix);
        // Both files must be found for true. For language 2, these are Text_Spn.bmd and
        // MapInfo.txt inside the resolved Spn directory. Only names are matched here, so an entry
        // with the right name counts even if it is a directory.
        return findFileIgnoreCase(directory, "Text_" + suffix + ".bmd") != null
                && findFileIgnoreCase(directory, "MapInfo.txt") != null;
    }
}
