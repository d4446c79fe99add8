/*
 * Runs one operation named on the command line. It loads every OperationType from the
 * OperationProvider services and picks the one whose symbol matches the first argument. Each
 * name=value argument becomes an input through that field's converter and setter. It then builds
 * the request, executes the handler with a console context and prints every output as name=value.
 * The public run takes the streams and the secret lookup as parameters, so it can be called
 * without exiting the JVM; main passes the real streams and environment variables and exits with
 * the returned code.
 */
package ch.so.agi.gretl.runtime;

import ch.so.agi.gretl.runtime.api.Budget;
import ch.so.agi.gretl.runtime.api.CancellationToken;
import ch.so.agi.gretl.runtime.api.ConfigBuilder;
import ch.so.agi.gretl.runtime.api.InputField;
import ch.so.agi.gretl.runtime.api.OperationContext;
import ch.so.agi.gretl.runtime.api.OperationLog;
import ch.so.agi.gretl.runtime.api.OperationProvider;
import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.api.OutputField;
import ch.so.agi.gretl.runtime.api.Progress;
import ch.so.agi.gretl.runtime.api.SecretValue;

import java.io.PrintStream;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.function.Function;

/**
 * The host's part for a command line: {@code SYMBOL name=value ...} runs one operation of the
 * providers that {@link ServiceLoader} finds and prints its outputs as {@code name=value}.
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) {
        System.exit(run(args, System.out, System.err, System::getenv));
    }

    /**
     * Returns the exit code: 0 on success, 1 when the operation or its inputs fail, 2 for an
     * unknown operation or input or a missing required input.
     */
    public static int run(String[] args, PrintStream out, PrintStream err,
            Function<String, String> secrets) {
        // Every provider is instantiated up front, so the usage text can list all symbols when no
        // argument is given.
        List<OperationType<?, ?>> types = ServiceLoader.load(OperationProvider.class).stream()
                .flatMap(provider -> provider.get().operations().stream()).toList();
        if (args.length == 0) {
            err.println("usage: SYMBOL name=value ...");
            types.forEach(type -> err.println("  " + type.symbol() + "  " + type.description()));
            return 2;
        }
        for (OperationType<?, ?> type : types) {
            if (type.symbol().equals(args[0])) {
                // The first type with a matching symbol wins; the remaining arguments, without the
                // symbol, go to the generic run.
                return run(type, List.of(args).subList(1, args.length), out, err, secrets);
            }
        }
        err.println("unknown operation: " + args[0]);
        return 2;
    }

    private static <C, R> int run(OperationType<C, R> type, List<String> args, PrintStream out,
            PrintStream err, Function<String, String> secrets) {
        try {
            ConfigBuilder<C> builder = type.builderFactory().get();
            // Map inputs are gathered here and set only after all arguments are read, while every
            // other input is set as soon as its argument is seen.
            Map<InputField<C, ?>, Map<String, Object>> maps = new LinkedHashMap<>();
            Set<String> given = new HashSet<>();
            for (String arg : args) {
                int equals = arg.indexOf('=');
                // An argument without '=' yields its whole text as name and an empty value, e.g.
                // overwrite gives name overwrite and text ''.
                String name = equals < 0 ? arg : arg.substring(0, equals);
                String text = equals < 0 ? "" : arg.substring(equals + 1);
                // "headers.Accept=text/plain" adds the key Accept to the map input headers.
                int dot = name.indexOf('.');
                String fieldName = dot < 0 ? name : name.substring(0, dot);
                Optional<InputField<C, ?>> field = type.inputs().stream()
                        .filter(input -> input.name().equals(fieldName)).findFirst();
                // A dotted name is accepted only for a map input and a plain name only for a
                // non-map one, so headers=x for a map input and timeout.x=1 for a text input both
                // end with exit code 2.
                if (field.isEmpty() || (dot < 0) == field.get().type().equals("map")) {
                    err.println("unknown input for " + type.symbol() + ": " + name);
                    return 2;
                }
                // Records the field name, not the dotted key, so a single headers.Accept entry
                // satisfies a required map input.
                given.add(fieldName);
                if (dot >= 0) {
                    // "@file" sends a file, "secret:NAME" a secret value like a secret input.
                    maps.computeIfAbsent(field.get(), key -> new LinkedHashMap<>())
                            .put(name.substring(dot + 1), text.startsWith("@")
                                    ? Path.of(text.substring(1)) : text.startsWith("secret:")
                                    ? value("secret", text.substring(7), secrets) : text);
                } else {
                    set(field.get(), builder, value(field.get().type(), text, secrets));
                }
            }
            for (InputField<C, ?> input : type.inputs()) {
                if (input.required() && !given.contains(input.name())) {
                    err.println("missing input for " + type.symbol() + ": " + input.name());
                    return 2;
                }
            }
            // Each map input is set once with all its keys in argument order, e.g.
            // headers.Accept=text/plain headers.X=1 hands the converter {Accept=text/plain, X=1}.
            maps.forEach((field, value) -> set(field, builder, value));
            C request = builder.build();
            // Converter, build and handler exceptions all land in the catch below and give exit
            // code 1.
            R result = type.handlerFactory().get().execute(request, new ConsoleContext(err));
            for (OutputField<R, ?> output : type.outputs()) {
                // String concatenation prints a null output value as null.
                out.println(output.name() + "=" + output.getter().apply(result));
            }
            return 0;
        } catch (Exception exception) {
            err.println(exception.getMessage());
            return 1;
        }
    }

    private static Object value(String type, String text, Function<String, String> secrets) {
        switch (type) {
            case "boolean":
                // Only the exact texts true and false become Booleans; any other text reaches the
                // converter unchanged, for it to accept or reject.
                return text.equals("true") || text.equals("false") ? Boolean.valueOf(text) : text;
            case "list":
                // Splits on commas, e.g. a.xtf,b.xtf gives two elements; String.split drops
                // trailing empty parts.
                return List.of(text.split(","));
            case "secret":
                // The text is an alias looked up through the secrets function, which is the
                // environment when started from main; an unset alias fails the run with exit code
                // 1.
                String secret = secrets.apply(text);
                if (secret == null) {
                    throw new IllegalArgumentException("secret alias is not set: " + text);
                }
                return new SecretValue(secret);
            default:
                return text;
        }
    }

    private static <C, T> void set(InputField<C, T> field, ConfigBuilder<C> builder,
            Object value) {
        // The converter turns the raw value into T before the setter sees it, so a wrong type
        // surfaces here as a converter exception.
        field.setter().accept(builder, field.converter().apply(value));
    }

    /**
     * Logs to stderr with every sensitive value shown as [REDACTED]; no progress, no time limit,
     * never cancelled.
     */
    private static final class ConsoleContext implements OperationContext {
        private final PrintStream err;
        /**
         * Values registered through sensitive(); every later log line replaces each of them with
         * [REDACTED].
         */
        private final Set<String> sensitive = new HashSet<>();

        ConsoleContext(PrintStream err) {
            this.err = err;
        }

        @Override
        public CancellationToken cancellation() {
            // A token whose check never throws.
            return () -> { };
        }

        @Override
        public Locale locale() {
            return Locale.getDefault();
        }

        @Override
        public OperationLog log() {
            return (level, event, message, fields, error) -> {
                // Only the cause of error is appended, when it has one; the error's own message is
                // not.
                String line = level + " " + event + " " + message + " " + fields
                        + (error == null || error.getCause() == null ? "" : " " + error.getCause());
                for (String value : sensitive) {
                    line = line.replace(value, "[REDACTED]");
                }
                err.println(line);
            };
        }

        @Override
        public void progress(Progress progress) {
        }

        @Override
        public Budget budget() {
            return new Budget() {
                @Override
                public Optional<Duration> remaining() {
                    return Optional.empty();
                }

                @Override
                public boolean expired() {
                    return false;
                }
            };
        }

        @Override
        public String sensitive(String value) {
            // An empty value is never registered, since replacing an empty string would insert the
            // marker between every character of each line.
            if (!value.isEmpty()) {
                sensitive.add(value);
            }
            return value;
        }
    }
}
