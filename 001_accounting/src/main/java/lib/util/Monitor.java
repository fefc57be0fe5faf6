package lib.util;

import java.util.function.Consumer;

/** Trabajo en curso (una exportación) que informa de su progreso con mensajes de texto. */

public interface Monitor {
    /** Indica quién recibe los mensajes de progreso. */
    void setConsumer (Consumer<String> progress);
}
