// Stand-in for Minecraft 1.21's TranslatableContents: a language key with an optional fallback and arguments.
package net.minecraft.network.chat.contents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/**
 * The text is looked up in {@link Language} each time it is walked. An unknown key shows the
 * fallback, or the key itself when there is no fallback. {@code %s} takes the next argument,
 * {@code %1$s} the first one, and {@code %%} is a percent sign. A malformed pattern, or a
 * placeholder with no matching argument, shows the looked-up text unformatted.
 */
public class TranslatableContents implements ComponentContents {
    public static final ComponentContents.Type<TranslatableContents> TYPE =
        new ComponentContents.Type<>("translatable");
    public static final Object[] NO_ARGS = new Object[0];
    private static final Pattern FORMAT_PATTERN = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = Objects.requireNonNull(key, "key");
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    public String getFallback() {
        return fallback;
    }

    public Object[] getArgs() {
        return args;
    }

    @Override
    public <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        for (FormattedText part : decompose()) {
            Optional<T> result = part.visit(consumer);
            if (result.isPresent()) {
                return result;
            }
        }
        return Optional.empty();
    }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        for (FormattedText part : decompose()) {
            Optional<T> result = part.visit(consumer, style);
            if (result.isPresent()) {
                return result;
            }
        }
        return Optional.empty();
    }

    /**
     * Looks up and parses the text again on every walk, while the real class caches the parts
     * until the current Language changes.
     */
    private List<FormattedText> decompose() {
        Language language = Language.getInstance();
        String format = fallback != null ? language.getOrDefault(key, fallback) : language.getOrDefault(key);
        try {
            return decomposeFormat(format);
        } catch (IllegalArgumentException exception) {
            return List.of(FormattedText.of(format));
        }
    }

    private List<FormattedText> decomposeFormat(String format) {
        List<FormattedText> parts = new ArrayList<>();
        Matcher matcher = FORMAT_PATTERN.matcher(format);
        int position = 0;
        int nextArgument = 0;
        while (matcher.find(position)) {
            addLiteral(parts, format.substring(position, matcher.start()));
            String conversion = matcher.group(2);
            String index = matcher.group(1);
            if ("%".equals(conversion) && index == null) {
                parts.add(FormattedText.of("%"));
            } else if ("s".equals(conversion)) {
                int argument = index != null ? Integer.parseInt(index) - 1 : nextArgument++;
                parts.add(argument(argument));
            } else {
                throw new IllegalArgumentException("Unsupported format: '" + matcher.group() + "'");
            }
            position = matcher.end();
        }
        addLiteral(parts, format.substring(position));
        return parts;
    }

    private static void addLiteral(List<FormattedText> parts, String literal) {
        if (literal.indexOf('%') >= 0) {
            throw new IllegalArgumentException("Stray '%' in " + literal);
        }
        if (!literal.isEmpty()) {
            parts.add(FormattedText.of(literal));
        }
    }

    private FormattedText argument(int index) {
        if (index < 0 || index >= args.length) {
            throw new IllegalArgumentException("No argument " + (index + 1));
        }
        Object value = args[index];
        return value instanceof Component component ? component : FormattedText.of(String.valueOf(value));
    }

    @Override
    public ComponentContents.Type<?> type() {
        return TYPE;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof TranslatableContents contents
            && key.equals(contents.key)
            && Objects.equals(fallback, contents.fallback)
            && Arrays.equals(args, contents.args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, fallback, Arrays.hashCode(args));
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', fallback='" + fallback + "', args=" + Arrays.toString(args) + "}";
    }
}
