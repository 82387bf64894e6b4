int rnnoise_placeholder;
