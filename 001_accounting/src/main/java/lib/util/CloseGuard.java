package lib.util;

import lombok.SneakyThrows;

/** Cierra un recurso al salir de un bloque try-with-resources, salvo que antes se haya llamado
 a release() porque el bloque terminó bien y el recurso sigue en uso. */

public class CloseGuard implements AutoCloseable {
    private AutoCloseable resource;

    public CloseGuard (AutoCloseable resource) {this.resource = resource;}

    public void release() {resource = null;}

    @SneakyThrows
    @Override
    public void close()
    {
        AutoCloseable r = resource;
        resource = null;
        if (r != null) r.close();
    }
}
