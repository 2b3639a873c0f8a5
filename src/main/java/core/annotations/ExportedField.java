package core.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 Esta anotação serve para definir em qual campo da tabela deve-se atualizar a informação de Exportado para usuario leia que o processo de exportação já foi efetuado.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ExportedField {
}
