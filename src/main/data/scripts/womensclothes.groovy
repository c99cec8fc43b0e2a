// Ticks the women's clothes that you have; other scripts read them with loadBoolean("womensclothes.<item>")
def items = ["a dress", "a skirt", "high heels"]
def ticks = getBooleans("Which women's clothes do you have?", items, items.collect { loadBoolean("womensclothes." + it) ?: false })
items.eachWithIndex { item, i -> save("womensclothes." + item, ticks[i]) }
show("Kept.")
